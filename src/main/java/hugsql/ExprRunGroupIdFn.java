/*
 * Returns one fixed tuple, a form string then the :end keyword, and ignores params and options.
 */
package hugsql;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.RT;
import clojure.lang.Tuple;

public final class ExprRunGroupIdFn extends AFunction {

	/**
	 * Built once at class load, so every call returns this same instance.
	 */
	public static final AFn CLAUSE = (AFn) Tuple.create("(when (contains? params :group_id) \":group_id, \")",
			RT.keyword(null, "end"));

	@Override
	public Object invoke(final Object params, final Object options) {
		return CLAUSE;
	}
}
