package com.SolsaZa.HatemEraqi;

/**
 * Stand-in for a third-party ad SDK that is not part of this app: it has no ad, ever.
 */
public final class AlphaAdNetwork extends UnavailableAdNetwork {
}
