/*
 * A base for tests that run real nodes as separate java processes, one per nodeN.properties file,
 * and check what they print. Each Node collects its merged stdout and stderr on a daemon thread.
 * type writes to the node's standard input, which Main sends to the group. Every started process
 * is recorded and destroyed after each test, even when the test failed or already stopped the
 * node.
 */
package app;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

/**
 * Starts nodes of this program as the README does and reads what they print.
 */
public abstract class NodeRunner {
	private List<Process> processes = new ArrayList<>();

	protected class Node {
		final Process process;
		/**
		 * StringBuffer is synchronized because the reader thread appends while the test thread
		 * reads.
		 */
		private StringBuffer output = new StringBuffer();

		protected Node(int n) throws IOException {
			// The classpath uses the ':' separator and is relative to the working directory. It
			// expects built classes and dependencies under target.
			process = new ProcessBuilder("java", "-cp", "target/classes:target/dependency/*", "app.Main",
					"node" + n + ".properties").redirectErrorStream(true).start();
			processes.add(process);
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;) {
						output.append(line).append('\n');
					}
				} catch (IOException e) {
					output.append(e).append('\n');
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		protected void type(String line) throws IOException {
			process.getOutputStream().write((line + "\n").getBytes());
			process.getOutputStream().flush();
		}

		//* waits up to 40 s for the output to hold text
		protected void await(String text) throws InterruptedException {
			// 400 polls of 100 ms give the 40 s limit. The assert then reports the whole output.
			for (int i = 0; i < 400 && !output().contains(text); i++) {
				Thread.sleep(100);
			}
			assertTrue("No '" + text + "' in:\n" + output, output().contains(text));
		}

		protected String output() {
			return output.toString();
		}

		protected List<String> lines() {
			return Arrays.asList(output().split("\n"));
		}

		protected void stop() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}

	//* node 1, node 2 under it and node 3 under node 2
	protected Node[] startTree() throws Exception {
		// Index 0 stays null, so nodes[n] is node n.
		Node[] nodes = {null, new Node(1), null, null};
		// Each start waits for the step before it: node 1 listening, then node 2 acked by 1, then
		// node 3 acked by 2.
		nodes[1].await("Listening on port");
		nodes[2] = new Node(2);
		nodes[2].await("LINKUP_ACK from 1");
		nodes[3] = new Node(3);
		nodes[3].await("LINKUP_ACK from 2");
		return nodes;
	}

	@After
	public void stopAll() throws InterruptedException {
		// A node the test already stopped is destroyed and waited for again, and waitFor returns
		// at once for it.
		for (Process process : processes) {
			process.destroy();
			process.waitFor();
		}
	}
}
