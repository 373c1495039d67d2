/*
 * Checks that every ZegoEffectsFeature round-trips through its numeric code, pins CHROMA_KEY to
 * 4011, and expects null for 3004.
 */
package com.valtetor.pokergaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import im.zego.effects.enums.ZegoEffectsFeature;

import org.junit.Test;

public class ZegoEffectsFeatureTest {

    @Test
    public void codesMapBothWaysAndAnUnknownCodeGivesNull() {
        for (ZegoEffectsFeature feature : ZegoEffectsFeature.values()) {
            assertEquals(feature, ZegoEffectsFeature.getZegoEffectsFeature(feature.value()));
        }
        assertEquals(4011, ZegoEffectsFeature.CHROMA_KEY.value());
        assertNull(ZegoEffectsFeature.getZegoEffectsFeature(3004));
    }
}
