/*
 * Keeps one static set of optional ad network objects and a shared fallback position. The
 * lifecycle methods pass an activity's create, resume and pause calls to each network that is not
 * null, in one fixed order. getNextFallbackNetwork moves the shared position forward and scans
 * positions up to MAX_FALLBACK for a network. If it chooses one, it links that network to this
 * controller, finds a container view under the given parent that matches the network's priority,
 * and asks the network to show there. All state is static, so every instance shares the same
 * position and networks.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;

public final class FallbackNetworkManager implements FallbackController {
    /**
     * Both flags are compile-time false. The IS_TEST_MODE branch in getNextFallbackNetwork
     * therefore can't be taken, and MAX_FALLBACK takes its non-test operand.
     */
    private static final boolean IS_TEST_MODE = false;
    private static final boolean IS_LOGGING_ENABLED = false;

    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1 ;
    private static int slotH = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotAa = -1;
    private static int slotBb = -1;
    private static int slotCc = -1;
    private static int slotDd = -1;
    private static int slotEe = -1;
    private static int slotFf = -1;

    /**
     * Each network stays null until it is created. Every fan-out method tests for null, so a
     * missing network is skipped rather than throwing.
     */
    private static AlphaAdNetwork alphaAdNetwork;
    private static BetaAdNetwork betaAdNetwork;
    private static GammaAdNetwork gammaAdNetwork;
    private static DeltaAdNetwork deltaAdNetwork;
    private static NoopNetworkOne noopNetworkOne;
    private static EpsilonAdNetwork epsilonAdNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static ZetaAdNetwork zetaAdNetwork;
    private static NoopNetworkFour noopNetworkFour;
    private static EtaAdNetwork etaAdNetwork;
    private static NoopNetworkFive noopNetworkFive;
    private static ThetaAdNetwork thetaAdNetwork;
    private static NoopNetworkThree noopNetworkThree;
    private static NoopNetworkTwo noopNetworkTwo;
    private static IotaAdNetwork iotaAdNetwork;

    /**
     * Shared by all instances. resetFallbackIndex sets it to 0, and each getNextFallbackNetwork
     * call with a non-null parent first moves it to the next position. No code shown caps it, so
     * it can grow past MAX_FALLBACK.
     */
    private static int currentFallbackIndex = 0;
    private static boolean isLoaded = false;

    /**
     * Evaluates to 9 in both modes: max(0, 9) when IS_TEST_MODE is false and max(1, 9) when it is
     * true. It is the last position the scan checks.
     */
    private static final int MAX_FALLBACK = Math.max(IS_TEST_MODE ? 1 : 0, 9);

    /**
     * Calls onCreate on each existing network in declaration order, alpha first and iota last. The
     * resume and pause methods below use the same order.
     */
    static void onCreateAll(Activity activity) {
        if (alphaAdNetwork != null) alphaAdNetwork.onCreate(activity);
        if (betaAdNetwork != null) betaAdNetwork.onCreate(activity);
        if (gammaAdNetwork != null) gammaAdNetwork.onCreate(activity);
        if (deltaAdNetwork != null) deltaAdNetwork.onCreate(activity);
        if (noopNetworkOne != null) noopNetworkOne.onCreate(activity);
        if (epsilonAdNetwork != null) epsilonAdNetwork.onCreate(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onCreate(activity);
        if (zetaAdNetwork != null) zetaAdNetwork.onCreate(activity);
        if (noopNetworkFour != null) noopNetworkFour.onCreate(activity);
        if (etaAdNetwork != null) etaAdNetwork.onCreate(activity);
        if (noopNetworkFive != null) noopNetworkFive.onCreate(activity);
        if (thetaAdNetwork != null) thetaAdNetwork.onCreate(activity);
        if (noopNetworkThree != null) noopNetworkThree.onCreate(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onCreate(activity);
        if (iotaAdNetwork != null) iotaAdNetwork.onCreate(activity);
    }

    static void validateNetworks() {
    }

    static void onResumeAll(Activity activity) {
        if (alphaAdNetwork != null) alphaAdNetwork.onResume(activity);
        if (betaAdNetwork != null) betaAdNetwork.onResume(activity);
        if (gammaAdNetwork != null) gammaAdNetwork.onResume(activity);
        if (deltaAdNetwork != null) deltaAdNetwork.onResume(activity);
        if (noopNetworkOne != null) noopNetworkOne.onResume(activity);
        if (epsilonAdNetwork != null) epsilonAdNetwork.onResume(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onResume(activity);
        if (zetaAdNetwork != null) zetaAdNetwork.onResume(activity);
        if (noopNetworkFour != null) noopNetworkFour.onResume(activity);
        if (etaAdNetwork != null) etaAdNetwork.onResume(activity);
        if (noopNetworkFive != null) noopNetworkFive.onResume(activity);
        if (thetaAdNetwork != null) thetaAdNetwork.onResume(activity);
        if (noopNetworkThree != null) noopNetworkThree.onResume(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onResume(activity);
        if (iotaAdNetwork != null) iotaAdNetwork.onResume(activity);
    }

    static void refreshNetworks() {
    }

    static void onPauseAll(Activity activity) {
        if (alphaAdNetwork != null) alphaAdNetwork.onPause(activity);
        if (betaAdNetwork != null) betaAdNetwork.onPause(activity);
        if (gammaAdNetwork != null) gammaAdNetwork.onPause(activity);
        if (deltaAdNetwork != null) deltaAdNetwork.onPause(activity);
        if (noopNetworkOne != null) noopNetworkOne.onPause(activity);
        if (epsilonAdNetwork != null) epsilonAdNetwork.onPause(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onPause(activity);
        if (zetaAdNetwork != null) zetaAdNetwork.onPause(activity);
        if (noopNetworkFour != null) noopNetworkFour.onPause(activity);
        if (etaAdNetwork != null) etaAdNetwork.onPause(activity);
        if (noopNetworkFive != null) noopNetworkFive.onPause(activity);
        if (thetaAdNetwork != null) thetaAdNetwork.onPause(activity);
        if (noopNetworkThree != null) noopNetworkThree.onPause(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onPause(activity);
        if (iotaAdNetwork != null) iotaAdNetwork.onPause(activity);
    }

    static void onDestroyAll() {
    }

    /**
     * After this, the next getNextFallbackNetwork call scans from position 1 again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View parent) {
        // Without a parent there is nowhere to look for a container, so the call returns before
        // the position moves.
        if (parent == null) return;

        int currentIndex = currentFallbackIndex;

        AdNetwork nextNetwork = null;

        // The position moves before the scan, so a call that chooses no network still uses up one
        // position. Example: from 0, startIndex is 1 and the loop checks 1 through 9. From 9,
        // startIndex is 10 and the loop body never runs.
        int startIndex = currentIndex + 1;
        currentFallbackIndex = startIndex;

        for (int i = startIndex; i <= MAX_FALLBACK; i++) {
            // LeadBolt is chosen only in test mode and at index -1.
            if (IS_TEST_MODE && i == -1) {
                // Records the chosen position as the current one, so the next call starts scanning
                // after it.
                currentFallbackIndex = i;
                // Created on first use and reused by later calls.
                if (leadBoltNetwork == null) leadBoltNetwork = new LeadBoltNetwork();
                nextNetwork = leadBoltNetwork;
                break;
            }
        }

        // Before anything is shown, the chosen network receives this controller as its
        // fallbackController and has isFallback set.
        if (nextNetwork != null) {
            nextNetwork.fallbackController = this;
            nextNetwork.isFallback = true;
        }

        if (nextNetwork != null) {
            // The network's priority decides which container ViewFinder looks for under parent. If
            // none is found, nothing is shown, and tryShow's boolean result is not used.
            int priority = nextNetwork.getPriority();
            View adTarget = ViewFinder.findAdContainer(parent, priority);
            if (adTarget != null) {
                nextNetwork.tryShow(activity, adTarget);
            }
        }
    }
}
