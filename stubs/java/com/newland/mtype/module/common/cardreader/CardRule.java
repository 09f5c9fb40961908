/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.cardreader;

/** UN_ALLOW_LOWER: a chip card may not be read by swipe (no fallback to the stripe). */
public enum CardRule {
    UN_ALLOW_LOWER
}
