package com.ralrazo.entitlements

/** The subscription tiers; nothing in the app is gated on them. */
enum class Tier(val displayName: String) {
    Free("Free"),
    Plus("Plus"),
}

/** This run's tier, kept in memory only (the Developer menu switches it). */
object AppTier {
    @Volatile
    private var tier = Tier.Free

    fun current(): Tier = tier

    fun set(tier: Tier) {
        this.tier = tier
    }
}
