package com.SolsaZa.HatemEraqi;

/**
 * MetadataLoadTask's side of a track-info lookup; it is a TrackInfoTask.
 */
interface MetadataCallback extends TrackInfoTask {
}
