/*
 * Stores three mutable double components and changes them in place, so add, subtract, scale, cross
 * and normalize all overwrite this vector instead of returning a new one. The copy constructor
 * reads its source through the getters.
 */
package com.example.ryan.gofabcnc;

/***************************************************************************
    This Vector3 utility class provides a mechanism to store and
    manipulate xyz location and x/y/z velocity and direction data.
 ***************************************************************************/
public class Vector3 {
    double mX, mY, mZ;
    Vector3(){
        this.mX = 0;
        this.mY = 0;
        this.mZ = 0;
    }
    Vector3(Vector3 rhs) {
        this.set(rhs.getX(), rhs.getY(), rhs.getZ());
    }
    Vector3(double x, double y, double z){
        this.set(x, y, z);
    }
    double getX() {
        return mX;
    }

    double getY() {
        return mY;
    }

    double getZ() {
        return mZ;
    }

    void setX(double x) {
        this.mX = x;
    }

    void setY(double y) {
        this.mY = y;
    }

    void setZ(double z) {
        this.mZ = z;
    }

    void set(double x, double y, double z) {
        this.setX(x);
        this.setY(y);
        this.setZ(z);
    }

    void set(Vector3 rhs) {
        this.set(rhs.mX, rhs.mY, rhs.mZ);
    }

    void clear() {
        this.set(0, 0, 0);
    }

    void add(Vector3 rhs) {
        this.mX += rhs.mX;
        this.mY += rhs.mY;
        this.mZ += rhs.mZ;
    }

    void subtract(Vector3 rhs) {
        this.mX -= rhs.mX;
        this.mY -= rhs.mY;
        this.mZ -= rhs.mZ;
    }

    /**
     * Multiplies component by component, so (2,3,4) scaled by (1,0,2) becomes (2,0,8).
     */
    void scale(Vector3 rhs) { //Scale vector by vector
        this.mX *= rhs.mX;
        this.mY *= rhs.mY;
        this.mZ *= rhs.mZ;
    }

    void scale(double s) { //Scale vector by number
        this.mX *= s;
        this.mY *= s;
        this.mZ *= s;
    }

    double dot(Vector3 rhs) { //v1.x * v2.x + v1.y * v2.y + v1.z * v2.z
        double dot = mX * rhs.mX;
        dot += mY * rhs.mY;
        dot += mZ * rhs.mZ;
        return dot;
    }

    /**
     * Replaces this vector with this × rhs; the old components are saved first because each new
     * one needs them. E.g. (1,0,0) crossed with (0,1,0) becomes (0,0,1).
     */
    void cross(Vector3 rhs) {
        double x, y, z;
        x = mX;
        y = mY;
        z = mZ;

        mX = (rhs.mZ * y) - (rhs.mY * z);
        mY = (rhs.mX * z) - (rhs.mZ * x);
        mZ = (rhs.mY * x) - (rhs.mX * y);
    }

    double getLength() {
        return Math.sqrt(this.mX * this.mX + this.mY * this.mY + this.mZ * this.mZ);
    }

    /**
     * Scales to unit length and returns the length it had before, e.g. (3,4,0) returns 5 and
     * becomes (0.6,0.8,0); a zero vector makes the multiplier infinite and its components NaN.
     */
    double normalize() {
        double len = this.getLength();
        double mult = 1.0f / len;
        this.scale(mult);
        return len;
    }
}
