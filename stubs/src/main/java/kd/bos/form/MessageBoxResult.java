/* Stand-in of the platform's answer to a message box (OK answers Yes, as its callers read it). */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
