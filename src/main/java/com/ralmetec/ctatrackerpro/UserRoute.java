/*
 * Holds one saved or in-progress route choice: route id and name, type, direction, stop,
 * user-given name, alarm settings, row order and the latest predictions. The chooser screens fill
 * one shared instance step by step through the setters, and the prediction fields record whether
 * new prediction data has arrived. getDirStop and toString combine the stored direction and stop.
 */
package com.ralmetec.ctatrackerpro;

import com.ralmetec.ctatrackerpro.data.DirStop;
import com.ralmetec.ctatrackerpro.data.Direction;
import com.ralmetec.ctatrackerpro.data.Stop;

import java.util.LinkedList;

/**
 * Class to represent a user's chosen route within this application. It
 * wraps all of the data that I will care about for this application
 */
public class UserRoute {
    /**
     * Stays 0 unless set through the id constructor or setId.
     */
    private int mId = 0;
    private String mUserRouteName;
    private String mRouteId;
    private String mRouteName;
    //1 is train, 3 is bus
    private int mType = TYPE_BUS;
    private Stop mStop;
    private Direction mDirection;
    /**
     * -1 means the user never set a value, and getAlarmMinutes then returns DEFAULT_MINUTES.
     */
    private int mAlarmMinutes = -1;
    private boolean mAlarmOn = false;
    private int mRowOrder = 0;
    /**
     * Set to true by the no-arg constructor and by setPredictions, and false by the id
     * constructor; otherwise it changes only through setPredictionsAreNew.
     */
    private boolean mPredictionsAreNew;
    
    public LinkedList<String> curPredictions = new LinkedList<String>();
    
    public LinkedList<String> newPredictions = new LinkedList<String>();
    
    public boolean hasAlert = false;
    
    private static final int DEFAULT_MINUTES = 20;
    
    public static final int TYPE_BUS = 3;
    public static final int TYPE_TRAIN = 1;
    public static final int TYPE_GROUP = -1;
    
    public UserRoute() {
        mPredictionsAreNew = true;
    }
    
    /**
     * Row order is derived from the id by multiplying by 100, for example id 7 gives row order
     * 700, which leaves room between routes for values set through setRowOrder.
     */
    public UserRoute(int id, String routeId, Stop stop, String userName) {
        mPredictionsAreNew = false;
        mId = id;
        mRouteId = routeId;
        mStop = stop;
        mUserRouteName = userName;
        mRowOrder = id * 100;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUserRouteName() {
        return mUserRouteName;
    }

    public void setUserRouteName(String userRouteName) {
        mUserRouteName = userRouteName;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public void setRouteId(String routeId) {
        mRouteId = routeId;
    }

    public Stop getStop() {
        return mStop;
    }

    public void setStop(Stop stop) {
        mStop = stop;
    }

    public void setRouteName(String routeName) {
        mRouteName = routeName;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Stores a new list built from the argument, so later changes to the caller's list do not
     * reach curPredictions. It also marks the predictions as new.
     */
    public void setPredictions(LinkedList<String> predictions) {
        curPredictions = new LinkedList<String>(predictions);
        mPredictionsAreNew = true;
    }

    /**
     * Returns the live curPredictions list itself, not a copy.
     */
    public LinkedList<String> getPredictions() {
        return curPredictions;
    }

    public void setPredictionsAreNew(boolean predictionState) {
        mPredictionsAreNew = predictionState;
    }

    public boolean getPredictionsAreNew() {
        return mPredictionsAreNew;
    }

    public Direction getDirection() {
        return mDirection;
    }
    
    /**
     * Requires a direction to be set, because its name is read without a null check.
     */
    public DirStop getDirStop() {
        return new DirStop(mDirection.getDirectionName(), mStop);
    }

    public void setDirection(Direction d) {
        mDirection = d;
    }

    public int getAlarmMinutes() {
        // For example, with no value set this returns 20, and after setAlarmMinutes(5) it returns
        // 5.
        return (mAlarmMinutes == -1)? DEFAULT_MINUTES:mAlarmMinutes;
    }

    public void setAlarmMinutes(int alarmMinutes) {
        mAlarmMinutes = alarmMinutes;
    }

    public boolean isAlarmOn() {
        return mAlarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        mAlarmOn = alarmOn;
    }

    public int getRowOrder() {
        return mRowOrder;
    }

    public void setRowOrder(int rowOrder) {
        mRowOrder = rowOrder;
    }
    
    /**
     * Stop and direction are null-checked before their fields are read, so this works on a partly
     * built route; alarmmin shows the value after the default is applied.
     */
    public String toString() {
        Stop stop = getStop();
        Direction direction = getDirection();
        return new StringBuilder(150)
               .append("UserRoute(")
               .append("id=").append(getId()).append(",")
               .append("routeId=").append(getRouteId()).append(",")
               .append("routeName=").append(getRouteName()).append(",")
               .append("type=").append(getType()).append(",")
               .append("rowOrder=").append(mRowOrder).append(",")
               .append("stop=").append(getStop()).append(",")
               .append("stoplat=").append((stop == null) ? "null" : stop.getLatitude()).append(",")
               .append("stoplon=").append((stop == null) ? "null" : stop.getLongitude()).append(",")
               .append("userRouteName=").append(getUserRouteName()).append(",")
               .append("directionId=").append((direction == null) ? "null" : direction.getDirectionId()).append(",")
               .append("directionName=").append((direction == null) ? "null" : direction.getDirectionName()).append(",")
               .append("alarmmin=").append(getAlarmMinutes())
               .append(")")
               .toString();
    }
}
