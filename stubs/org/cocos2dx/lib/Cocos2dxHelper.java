// Stand-in for the Cocos2d-x engine's Java helper: the engine is the host and isn't part of this project.
// setBoolForKey keeps the value in userDefault, where the game's side reads it back, as the engine's UserDefault does.
package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxHelper {
    public static final Map<String, Boolean> userDefault = new HashMap<>();

    public static void setBoolForKey(String key, boolean value) {
        userDefault.put(key, value);
    }
}
