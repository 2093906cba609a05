/*
 * Keeps the given context and opens the private shared preferences file
 * "robot.content.preferences" when it is constructed.
 */
package ru.prirelix.srv;

import android.content.Context;
import android.content.SharedPreferences;

public class RobotContentService {

    private Context context;
    private SharedPreferences preferences;

    public RobotContentService(Context context){
        this.context = context;

        this.preferences = context.getSharedPreferences("robot.content.preferences", Context.MODE_PRIVATE);
    }

    public void syncContentForRobotId(int robotId){

    }
}
