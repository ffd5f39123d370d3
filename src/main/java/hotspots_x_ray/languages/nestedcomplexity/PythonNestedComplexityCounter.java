/*
 * Walks a Python parse tree as a listener and builds per-function nesting and condition
 * measurements. Each function definition pushes a Frame on a stack. Compound statements raise and
 * lower the depth of the top frame and append their shape and any complex test to it. Leaving the
 * function pops the frame into the result map. The caller must finish the walk before reading
 * functionsWithDepth, and statements outside any function leave no trace.
 */
package hotspots_x_ray.languages.nestedcomplexity;

import hotspots_x_ray.languages.generated.Python3BaseListener;
import hotspots_x_ray.languages.generated.Python3Parser;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/** Measures each Python function: the deepest nesting of its compound statements, the nesting
 *  shape (one depth and line count per compound statement, in source order) and its complex
 *  conditionals (if/elif/while tests with two or more and/or operators). Results are keyed by the
 *  unqualified function name; statements belong to the innermost enclosing function. */
public class PythonNestedComplexityCounter extends Python3BaseListener {
    public record NestingShape(int linesOfCode, int depth) {}
    public record ComplexConditional(int startLine, int endLine, int numberOfBranches) {}
    public record FunctionComplexity(int depth, List<NestingShape> shapes, List<ComplexConditional> conditionals) {}

    /**
     * Each function gets its own frame starting at depth 0, so a nested def measures depth
     * relative to itself, not to its outer function.
     */
    private static final class Frame {
        final String name;
        int depth = 0;
        int maxDepth = 0;
        final List<NestingShape> shapes = new ArrayList<>();
        final List<ComplexConditional> conditionals = new ArrayList<>();
        Frame(String name) { this.name = name; }
    }

    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Keyed by bare name, so a later function with the same name, such as a method in another
     * class, replaces the earlier entry.
     */
    private final Map<String, FunctionComplexity> functions = new HashMap<>();

    public Map<String, FunctionComplexity> functionsWithDepth() {
        return functions;
    }

    @Override public void enterFuncdef(Python3Parser.FuncdefContext ctx) { frames.push(new Frame(ctx.NAME().getText())); }

    /**
     * The popped frame is always the one pushed by the matching enterFuncdef, because enter and
     * exit calls pair up in tree order.
     */
    @Override public void exitFuncdef(Python3Parser.FuncdefContext ctx) {
        Frame f = frames.pop();
        functions.put(f.name, new FunctionComplexity(f.maxDepth, f.shapes, f.conditionals));
    }

    private void enterNesting(ParserRuleContext ctx) {
        Frame f = frames.peek();
        if (f == null) return;
        f.depth++;
        f.maxDepth = Math.max(f.maxDepth, f.depth);
        f.shapes.add(new NestingShape(ctx.getStop().getLine() - ctx.getStart().getLine() + 1, f.depth));
    }

    private void exitNesting() {
        Frame f = frames.peek();
        if (f != null) f.depth--;
    }

    /**
     * Counts and/or tokens anywhere under the test, including inside parentheses or nested calls,
     * so a and (b or c) gives 2.
     */
    private static int logicalOperatorsIn(ParseTree t) {
        if (t instanceof TerminalNode n) {
            int type = n.getSymbol().getType();
            return type == Python3Parser.AND || type == Python3Parser.OR ? 1 : 0;
        }
        int n = 0;
        for (int i = 0; i < t.getChildCount(); i++) n += logicalOperatorsIn(t.getChild(i));
        return n;
    }

    private void condition(Python3Parser.TestContext test) {
        Frame f = frames.peek();
        int operators = logicalOperatorsIn(test);
        if (f != null && operators >= 2) {
            // The branch count is operators plus one, so a and b or c, with 2 operators, is
            // recorded as 3 branches.
            f.conditionals.add(new ComplexConditional(test.getStart().getLine(), test.getStop().getLine(), operators + 1));
        }
    }

    @Override public void enterIf_stmt(Python3Parser.If_stmtContext ctx) { enterNesting(ctx); condition(ctx.test()); }
    @Override public void exitIf_stmt(Python3Parser.If_stmtContext ctx) { exitNesting(); }
    /**
     * elif checks its test but adds no nesting, since it sits inside the if statement's existing
     * depth.
     */
    @Override public void enterElif_clause(Python3Parser.Elif_clauseContext ctx) { condition(ctx.test()); }
    @Override public void enterWhile_stmt(Python3Parser.While_stmtContext ctx) { enterNesting(ctx); condition(ctx.test()); }
    @Override public void exitWhile_stmt(Python3Parser.While_stmtContext ctx) { exitNesting(); }
    @Override public void enterFor_stmt(Python3Parser.For_stmtContext ctx) { enterNesting(ctx); }
    @Override public void exitFor_stmt(Python3Parser.For_stmtContext ctx) { exitNesting(); }
    @Override public void enterTry_stmt(Python3Parser.Try_stmtContext ctx) { enterNesting(ctx); }
    @Override public void exitTry_stmt(Python3Parser.Try_stmtContext ctx) { exitNesting(); }
    @Override public void enterWith_stmt(Python3Parser.With_stmtContext ctx) { enterNesting(ctx); }
    @Override public void exitWith_stmt(Python3Parser.With_stmtContext ctx) { exitNesting(); }
}
