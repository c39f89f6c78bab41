package org.cocos2dx.cpp;

public class AdManager {
    // Cleared by IAPManager after a purchase result, so that no app-open ad follows it
    public static boolean CanShowAppOpen = true;
}
