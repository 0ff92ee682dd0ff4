/* Stand-in of the platform's parse listener: receives a parser's progress and may ask it to stop. */
package kd.bos.gptas.api.km;

public interface ParseListener {
    void updateProgress(String progress);

    boolean getStop();
}
