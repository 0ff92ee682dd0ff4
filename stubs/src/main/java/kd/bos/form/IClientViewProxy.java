/* Stand-in of the platform's client proxy of a view: actions sent to the browser by name. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object value);
}
