/*
 * Holds a direction's id and name. It is displayed by its name, and compared by name or by id
 * depending on whether its own id is empty.
 */
package com.ralmetec.ctatrackerpro.data;

public class Direction {
    private String mDirectionId, mDirectionName;

    public Direction(){}

    public Direction(String id, String name){
        mDirectionId = id;
        mDirectionName = name;
    }

    public String getDirectionName() {
        return mDirectionName;
    }

    public String getDirectionId() {
        return mDirectionId;
    }

    public void setDirectionName(String name) {
        this.mDirectionName = name;
    }

    public void setDirectionId(String id) {
        this.mDirectionId = id;
    }

    @Override
    public String toString(){
        if(mDirectionName == null)
            return mDirectionId;
        else
            return mDirectionName;
    }

    @Override
    public boolean equals(Object obj){
        Direction dir = (Direction)obj;

        if("".equals(mDirectionId)){
            String toCompare = dir.getDirectionName();
            return toCompare.equals(mDirectionName);
        }else {
            String toCompare = dir.getDirectionId();
            return toCompare.equals(mDirectionId);
        }
    }
}
