/* Stand-in of the platform's parameters of an embedded assistant: its agents, icon and title. */
package kd.bos.gptas.api.embedctrl.dto.user;

import java.util.List;

import kd.bos.gptas.api.embedctrl.dto.Agent;

public class AgentParameter {
    private final List<Agent> agents;
    private final String icon;
    private final String title;

    public AgentParameter(List<Agent> agents, String icon, String title) {
        this.agents = agents;
        this.icon = icon;
        this.title = title;
    }

    @Override
    public String toString() {
        return title + " " + icon + " " + agents;
    }
}
