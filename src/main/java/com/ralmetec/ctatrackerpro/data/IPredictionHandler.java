package com.ralmetec.ctatrackerpro.data;

/**
 * Receives the fields of a single prediction; isDelayed is passed as an int.
 */
public interface IPredictionHandler
{
    void setPrediction(String minutes, String vehicleID, String destination, int isDelayed, String stopID);
}
