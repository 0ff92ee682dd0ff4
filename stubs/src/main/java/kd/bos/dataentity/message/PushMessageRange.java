/* Stand-in of the platform's receivers of a pushed message. */
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
