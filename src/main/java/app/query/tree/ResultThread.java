/*
 * Runs one query on its own thread. The input's type picks which visit method of the CuiWalk
 * solver runs, and a ClassInfo input also gets a class tree built into the solver. The solver is
 * then finished, and afterwards the panel's pending query is cleared. Construct it with the panel,
 * input, solver and tree, then start it.
 */
package app.query.tree;

import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.TypedItem;
import app.query.ClassTreeBuilder;
import app.query.CuiWalk;

class ResultThread extends Thread {

	public void run() {
		
		if (input instanceof ClassInfo) {
			solver.visitClass((ClassInfo) input);
		}

		else if (input instanceof TypedItem) {
			solver.visitTyped((TypedItem) input);
		}

		else if (input instanceof MethodItem) {
			solver.visitMethod((MethodItem) input);
		}

		else if (input instanceof FieldItem) {
			solver.visitField((FieldItem) input);
		} else {
			// Any other input type ends the thread with this exception, before finish or the
			// pending-query reset can run.
			throw new RuntimeException("524431 unknown inf: " + input);
		}

		// a class also gets its tree built
		if (input instanceof ClassInfo) {
			ClassInfo classInfo = (ClassInfo) input;

			// The tree builder gets the same solver through the task, and the result is stored on
			// solver.classTree before finish(true) runs.
			UsesTask task = new UsesTask(panel, classInfo, solver);
			ClassTreeBuilder classTreeBuilder = new ClassTreeBuilder();
			classTreeBuilder.buildTree(context, classInfo, task);
			solver.classTree = classTreeBuilder;
		}
		solver.finish(true);
	
		// This runs only after finish has returned, so the pending query is cleared once the
		// results are complete.
		UsesPanel.setPendingQuery(panel,null);
	}


	ResultThread(UsesPanel panel, Object input, CuiWalk solver, MarkedTree context) {
		this.input = input;
		this.solver = solver;
		this.context = context;
		this.panel = panel;
		this.bindOwner( panel);
	}

	private final void bindOwner(UsesPanel panel) {
	}

	private final UsesPanel panel;

	private final Object input;

	private final CuiWalk solver;

	private final MarkedTree context;
}
