/*
 * Wraps one prediction string; toString returns it as is, and equals compares it with another
 * Prediction's string.
 */
package com.ralmetec.ctatrackerpro.data;

public class Prediction
{
    private String mPrediction;

    public Prediction(String prediction)
    {
        this.mPrediction = prediction;
    }

    public String getPrediction()
    {
        return mPrediction;
    }

    public void setPrediction(String prediction)
    {
        this.mPrediction = prediction;
    }

    @Override
    public String toString()
    {
        return mPrediction;
    }

    @Override
    public boolean equals(Object o)
    {
        Prediction p = (Prediction) o;
        // compareTo returns 0 only for identical strings; an argument that is not a Prediction
        // makes the cast throw.
        return mPrediction.compareTo(p.toString()) == 0;
    }
}
