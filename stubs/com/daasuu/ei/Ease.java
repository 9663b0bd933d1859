// Stand-in for com.daasuu:EasingInterpolator (not served here): the one easing curve that
// shinebutton's ShineView asks for.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT {
        @Override
        float apply(float t) {
            float rest = 1 - t;
            return 1 - rest * rest * rest * rest;
        }
    };

    abstract float apply(float t);
}
