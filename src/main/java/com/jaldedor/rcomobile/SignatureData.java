/*
 * Holds a signature as a list of strokes, each a list of points, plus the pad's width and height,
 * and serializes it. getBytes writes little-endian 4-byte integers in a fixed order: id length and
 * id bytes, width, height, stroke count, then per stroke its point count and each point's rounded
 * x and y, and Base64-encodes the result.
 */
package com.jaldedor.rcomobile;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SignatureData {

    public String SignatureId = "signature";
    /**
     * Must be set through setLines before getBytes, which calls size() on it and would throw on
     * null.
     */
    private ArrayList<ArrayList<Points>> _lines;
    private int _width;
    private int _height;
    private static final String LogTAG = "rcoMobile";


    public ArrayList<ArrayList<Points>> getLines() {
        return _lines;
    }


    public void setLines(ArrayList<ArrayList<Points>> points) {
        _lines = points;
    }


    public int getWidth() {
        return _width;
    }


    public void setWidth(int w) {
        _width = w;
    }


    public int getHeight() {
        return _height;
    }


    public void setHeight(int h) {
        _height = h;
    }


    public byte[] getBytes() {
        int stringLength;
        byte[] stringAsArray;
        int arrayLength;
        int lineLength;

        ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();

        try {
            // The prefix is the character count, equal to the byte count only while each character
            // encodes to one byte; for "signature" it is 9, written 09 00 00 00.
            stringLength = SignatureId.length();
            stringAsArray = intToBytes(stringLength);
            writeBuffer.write(stringAsArray);
            writeBuffer.write(SignatureId.getBytes());
            stringAsArray = intToBytes(_width);
            writeBuffer.write(stringAsArray);
            stringAsArray = intToBytes(_height);
            writeBuffer.write(stringAsArray);

            arrayLength = _lines.size();
            stringAsArray = intToBytes(arrayLength);
            writeBuffer.write(stringAsArray);

            for(ArrayList<Points> line : _lines) {
                lineLength = line.size();
                stringAsArray = intToBytes(lineLength);
                writeBuffer.write(stringAsArray);

                for(Points p : line) {
                    // Coordinates are rounded half up to whole ints: 12.5 becomes 13 and -12.5
                    // becomes -12.
                    stringAsArray = intToBytes(Math.round(p.getX()));
                    writeBuffer.write(stringAsArray);
                    stringAsArray = intToBytes(Math.round(p.getY()));
                    writeBuffer.write(stringAsArray);
                }
            }
        } catch (IOException ioe) {
            // Whatever was written before the failure is still encoded and returned.
            Log.e(LogTAG, "" + ioe.getMessage());
        }

        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the returned
        // bytes contain line breaks.
        byte[] data = Base64.encode(writeBuffer.toByteArray(), Base64.DEFAULT);
        return data;
    }


    public byte[] intToBytes(int value) {
        // Low byte first: 300 (0x12C) becomes 2C 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }


    public byte[] floatToBytes(float value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(value);
        return buffer.array();
    }

}
