// Stand-in for the MCStats metrics client, whose server can't be had: it logs the graphs it
// would send instead of sending them.
package net.lorratro.firstconnect.mcstats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
	private final JavaPlugin plugin;
	private final List<Graph> graphs = new ArrayList<Graph>();

	public Metrics(JavaPlugin plugin) throws IOException {
		this.plugin = plugin;
	}

	public Graph createGraph(String name) {
		Graph graph = new Graph(name);
		graphs.add(graph);
		return graph;
	}

	/**
	 * Always returns true; the MCStats client returns false when metrics are opted out, and
	 * otherwise schedules repeated sends.
	 */
	public boolean start() {
		for (Graph graph : graphs) {
			for (Plotter plotter : graph.plotters) {
				plugin.getLogger().info("Metrics: graph " + graph.name + ", plotter " + plotter.name + " = " + plotter.getValue());
			}
		}
		return true;
	}

	public void disable() throws IOException {
		plugin.getLogger().info("Metrics: stopped.");
	}

	public static class Graph {
		private final String name;
		private final List<Plotter> plotters = new ArrayList<Plotter>();

		private Graph(String name) {
			this.name = name;
		}

		public void addPlotter(Plotter plotter) {
			plotters.add(plotter);
		}
	}

	public abstract static class Plotter {
		private final String name;

		public Plotter(String name) {
			this.name = name;
		}

		public abstract int getValue();
	}
}
