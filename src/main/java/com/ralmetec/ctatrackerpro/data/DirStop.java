/*
 * Pairs a direction name with a Stop. It is built by DirStopHandler and shown as the stop followed
 * by its direction.
 */
package com.ralmetec.ctatrackerpro.data;

public class DirStop {
    private String mDirectionName;
    private Stop mStop;

    public DirStop(){}

    public DirStop(String directionName, Stop stop){
        mDirectionName = directionName;
        mStop = stop;
    }

    public String getDirectionName() {
        return mDirectionName;
    }
    public void setDirectionName(String directionName) {this.mDirectionName = directionName;}

    public Stop getStop() {
        return mStop;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(50);
        sb.append(mStop);
        if(mDirectionName != null){
            sb.append(" (to ").append(mDirectionName).append(')');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj){
        DirStop dirStop = (DirStop)obj;

        boolean dirEquals = mDirectionName.equals(dirStop.getDirectionName());
        boolean stopEquals = mStop.equals(dirStop.getStop());

        return dirEquals && stopEquals;
    }
}
