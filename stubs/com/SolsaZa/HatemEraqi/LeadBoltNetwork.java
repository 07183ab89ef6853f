package com.SolsaZa.HatemEraqi;

/**
 * Stand-in for the LeadBolt ad SDK, a third-party SDK that is not part of this app: it has no ad,
 * ever.
 */
public final class LeadBoltNetwork extends UnavailableAdNetwork {
}
