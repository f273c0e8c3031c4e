/*
 * Lists the three ways of choosing a region for a player; fromString turns configured text into
 * one of them.
 */
package fr.galvevan.regiondispatcher.config;

/**
 * Stratégie de répartition des joueurs entre les régions.
 */
public enum DispatchStrategy {

    /** Envoie le joueur dans la région la moins remplie (équilibrage naturel) */
    LEAST_FILLED,

    /** Répartit à tour de rôle */
    ROUND_ROBIN,

    /** Envoie dans une région choisie aléatoirement parmi celles disponibles */
    RANDOM;

    public static DispatchStrategy fromString(String s) {
        if (s == null) return LEAST_FILLED;
        try {
            // Matching ignores case, so "round_robin" gives ROUND_ROBIN; null or any unknown name
            // falls back to LEAST_FILLED.
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return LEAST_FILLED;
        }
    }
}
