/*
 * Forwards debug, user, config, event-definition and tracking calls to an analytics manager class
 * looked up by name at run time, so this code runs whether or not that class is present. Every
 * method repeats the same steps: load the class, create the shared instance once in
 * analyticsManagerObject, look up the public method by name and exact parameter types, and invoke
 * it. The instance comes from static getInstance, or from the no-argument constructor if that
 * yields null. Every Throwable, including a missing class or method, is caught and only printed,
 * so callers never see a failure.
 */
package com.cynorix.msdk;

import java.lang.reflect.Method;

public class AnalyticsHelper {
    /**
     * Shared by all five methods, so whichever call first creates the instance fixes it for the
     * rest. It stays null while the class cannot be loaded.
     */
    public static Object analyticsManagerObject = null;

    public static void setDebug(boolean isDebug) {
        try {
            Class<?> analyticsManagerClass = Class.forName("com.cynorix.msdk.analytics.AnalyticsManager");

            if (analyticsManagerObject == null) {
                Method instanceMethod = analyticsManagerClass.getDeclaredMethod("getInstance");
                if (instanceMethod != null) {
                    // The Class object is passed as the receiver, which reflection ignores for a
                    // static method, so this amounts to calling getInstance().
                    analyticsManagerObject = instanceMethod.invoke(analyticsManagerClass);
                }
                if (analyticsManagerObject == null) {
                    // Fallback when getInstance returns null; this needs an accessible no-argument
                    // constructor.
                    analyticsManagerObject = analyticsManagerClass.newInstance();
                }
            }
            if (analyticsManagerObject != null) {
                // The lookup asks for a Boolean parameter, so the target must declare the boxed
                // type. A primitive boolean parameter would not match, and the call would end in a
                // printed exception. isDebug is autoboxed below.
                Method method = analyticsManagerClass.getMethod("setDebug", new Class[]{Boolean.class});
                if (method != null) {
                    method.invoke(analyticsManagerObject, new Object[]{isDebug});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setUserInfo(String userInfo) {
        try {
            Class<?> analyticsManagerClass = Class.forName("com.cynorix.msdk.analytics.AnalyticsManager");

            if (analyticsManagerObject == null) {
                Method instanceMethod = analyticsManagerClass.getDeclaredMethod("getInstance");
                if (instanceMethod != null) {
                    analyticsManagerObject = instanceMethod.invoke(analyticsManagerClass);
                }
                if (analyticsManagerObject == null) {
                    analyticsManagerObject = analyticsManagerClass.newInstance();
                }
            }
            if (analyticsManagerObject != null) {
                // The method is looked up again on every call rather than cached; userInfo is
                // passed through as-is, null included.
                Method method = analyticsManagerClass.getMethod("setUserInfo", new Class[]{String.class});
                if (method != null) {
                    method.invoke(analyticsManagerObject, new Object[]{userInfo});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initConfigs(String configs, String secret) {
        try {
            Class<?> analyticsManagerClass = Class.forName("com.cynorix.msdk.analytics.AnalyticsManager");

            if (analyticsManagerObject == null) {
                Method instanceMethod = analyticsManagerClass.getDeclaredMethod("getInstance");
                if (instanceMethod != null) {
                    analyticsManagerObject = instanceMethod.invoke(analyticsManagerClass);
                }
                if (analyticsManagerObject == null) {
                    analyticsManagerObject = analyticsManagerClass.newInstance();
                }
            }
            if (analyticsManagerObject != null) {
                // The target must be named init and take exactly (String, String); configs and
                // secret are passed in that order.
                Method method = analyticsManagerClass.getMethod("init", new Class[]{String.class, String.class});
                if (method != null) {
                    method.invoke(analyticsManagerObject, new Object[]{configs, secret});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initEvents(String events, String secret) {
        try {
            Class<?> analyticsManagerClass = Class.forName("com.cynorix.msdk.analytics.AnalyticsManager");

            if (analyticsManagerObject == null) {
                Method instanceMethod = analyticsManagerClass.getDeclaredMethod("getInstance");
                if (instanceMethod != null) {
                    analyticsManagerObject = instanceMethod.invoke(analyticsManagerClass);
                }
                if (analyticsManagerObject == null) {
                    analyticsManagerObject = analyticsManagerClass.newInstance();
                }
            }
            if (analyticsManagerObject != null) {
                // Same lookup rule as initConfigs, but against initEvents, with events first and
                // secret second.
                Method method = analyticsManagerClass.getMethod("initEvents", new Class[]{String.class, String.class});
                if (method != null) {
                    method.invoke(analyticsManagerObject, new Object[]{events, secret});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String event, String data) {
        try {
            Class<?> analyticsManagerClass = Class.forName("com.cynorix.msdk.analytics.AnalyticsManager");

            if (analyticsManagerObject == null) {
                Method instanceMethod = analyticsManagerClass.getDeclaredMethod("getInstance");
                if (instanceMethod != null) {
                    analyticsManagerObject = instanceMethod.invoke(analyticsManagerClass);
                }
                if (analyticsManagerObject == null) {
                    analyticsManagerObject = analyticsManagerClass.newInstance();
                }
            }
            if (analyticsManagerObject != null) {
                // trackEvent must take (String, String); event and data are passed unchanged on
                // every call.
                Method method = analyticsManagerClass.getMethod("trackEvent", new Class[]{String.class, String.class});
                if (method != null) {
                    method.invoke(analyticsManagerObject, new Object[]{event, data});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
