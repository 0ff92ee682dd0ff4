/* Stand-in of the platform's AI assistant reference: its id and kind. */
package kd.bos.gptas.api.embedctrl.dto;

public class Agent {
    public enum Type {
        PROCESS
    }

    private final String id;
    private final Type type;

    public Agent(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " " + id;
    }
}
