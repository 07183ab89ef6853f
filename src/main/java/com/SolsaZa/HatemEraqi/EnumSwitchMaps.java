/*
 * Tables that map each enum constant's ordinal to a case number from 1 upward, for switch
 * statements over PlaylistMode, PlaylistStatus, PlayerState and RepeatMode. All four arrays are
 * filled once, when the class initializes. Any slot not assigned stays 0, which matches no case.
 */
package com.SolsaZa.HatemEraqi;

final class EnumSwitchMaps {

    EnumSwitchMaps() {
        super();
    }

    /**
     * Sized by values().length so every ordinal has a slot. For example, if SEQUENTIAL has ordinal
     * 0, slot 0 holds 1.
     */
    static final int[] $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistStatus;
    static final int[] $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState;
    static final int[] $SwitchMap$com$SolsaZa$HatemEraqi$RepeatMode;

    static {
        // Each assignment has its own NoSuchFieldError catch. If a constant is missing at run
        // time, only that slot stays 0, and the rest of the table and class initialization still
        // complete.
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4, at whatever
        // ordinals those constants have.
        $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$SolsaZa$HatemEraqi$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$SolsaZa$HatemEraqi$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
