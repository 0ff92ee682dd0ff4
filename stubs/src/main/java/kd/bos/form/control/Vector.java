/* Stand-in of the platform's vector control. */
package kd.bos.form.control;

public class Vector extends Control {
}
