package com.ralmetec.ctatrackerpro.data;

/**
 * Receives the fields of a single prediction: the minutes until arrival, or -1 with a message in
 * their place.
 */
public interface IPredictionHandler
{
    void setPrediction(String route, String direction, String stopId, int minutes, String message);
}
