package com.jaldedor.rcomobile;

/**
 * One point of a signature stroke, in view coordinates.
 */
public class Points {

    private float x;
    private float y;


    public Points(float x, float y) {
        this.x = x;
        this.y = y;
    }


    public float getX() {
        return x;
    }


    public float getY() {
        return y;
    }
}
