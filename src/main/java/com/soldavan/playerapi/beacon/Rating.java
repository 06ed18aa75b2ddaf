/*
 * Single-value request and reply body; its setter returns this, so a body can be built inline.
 */
package com.soldavan.playerapi.beacon;

/**
 * The rating value of a beacon, sent to and returned by postRating.
 */
public class Rating {
    private double rating;

    public double getRating() {
        return rating;
    }

    public Rating setRating(double rating) {
        this.rating = rating;
        return this;
    }
}
