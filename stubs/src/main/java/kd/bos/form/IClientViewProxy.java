/* Stand-in of the platform's proxy of the client: actions sent to the browser. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);
}
