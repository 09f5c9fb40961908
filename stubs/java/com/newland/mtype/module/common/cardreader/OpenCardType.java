/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
    SWIPER, ICCARD
}
