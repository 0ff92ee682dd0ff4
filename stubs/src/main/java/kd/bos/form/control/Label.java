/* Stand-in of the platform's label control. */
package kd.bos.form.control;

public class Label extends Control {
}
