/*
 * Stand-in for android.support.v4.app.Fragment of the support-v4 library (not served by the registries).
 * The Facebook SDK 3.23.1 overloads Session.OpenRequest and Session.NewPermissionsRequest on Activity and on
 * this type, so javac needs the type to choose the Activity overload the app calls. The app never makes one.
 */
package android.support.v4.app;

/**
 * A support-library fragment (type only).
 */
public class Fragment {
}
