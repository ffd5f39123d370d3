/*
 * Builds a no-argument function that, when called, swaps the hugsql.expr-run/exprs atom,
 * associating a fixed keyword with a new ExprRunGroupIdFn.
 */
package hugsql;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

public final class ExprRunEval extends AFunction {

	/**
	 * These vars are resolved once at class load, but their values are read only when invokeStatic
	 * runs.
	 */
	public static final Var SWAP_VAR = (Var) RT.var("clojure.core", "swap!");
	public static final Var EXPRS_VAR = (Var) RT.var("hugsql.expr-run", "exprs");
	public static final Var ASSOC_VAR = (Var) RT.var("clojure.core", "assoc");

	public static final Keyword EXPR_KEY = (Keyword) RT.keyword(null, "expr-1567429507");

	@Override
	public final Object invoke() {
		return invokeStatic();
	}

	// Registers the expression function under its key in the exprs atom.
	public static final Object invokeStatic() {
		// getRawRoot ignores thread bindings and EXPRS_VAR.get() honours them, so repeated calls
		// overwrite the same key.
		return ((IFn) SWAP_VAR.getRawRoot()).invoke(EXPRS_VAR.get(), ASSOC_VAR.getRawRoot(), EXPR_KEY,
				new ExprRunGroupIdFn());
	}
}
