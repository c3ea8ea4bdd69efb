/*
 * Prepares captured stack traces for reporting, with every list ordered newest call first.
 * scrubAndTruncate first drops index 0 through the highest-index frame whose class is in the agent
 * package. It then caps the result at MAX_DEPTH by keeping the head and tail around one marker
 * element. removeParent cuts a child's trace where its parent's two newest frames appear, so a
 * nested trace keeps only the part the parent lacks. Results are the input list itself, a subList
 * view of it, or a new ArrayList.
 */
package java.com.chronon.apm.txn;

import java.util.ArrayList;
import java.util.List;

public class StackTraceHelper {

    /**
     * With 70, truncation keeps 47 top frames and 23 bottom frames, plus one marker element.
     */
    private static final int MAX_DEPTH = 70;

    public static List<StackTraceElement> scrubAndTruncate(List<StackTraceElement> stackTraceElements) {
        // Scrubbing runs before truncation, so the depth cap counts only frames that will be
        // reported.
        return truncateStack(scrub(stackTraceElements), MAX_DEPTH);
    }

    /**
     * Order is preserved and the input must be non-null; a truncation marker prints with its skip
     * message as the class part.
     */
    public static List<String> toString(List<StackTraceElement> elemts) {
        List<String> list = new ArrayList<>(elemts.size());
        for (StackTraceElement elemt : elemts) {
            list.add(elemt.toString());
        }
        return list;
    }

    private static List<StackTraceElement> truncateStack(List<StackTraceElement> stackTraceElements, int maxDepth) {
        if (stackTraceElements != null && stackTraceElements.size() > maxDepth) {
          // Keep a third of the depth from the bottom to capture the original caller
            int bottomLimit = (int) Math.floor(maxDepth / 3);
            int topLimit = maxDepth - bottomLimit;
            // Example: a 100-frame list gives skipCount 100 - 23 - 47 = 30.
            int skipCount = stackTraceElements.size() - bottomLimit - topLimit;

            List<StackTraceElement> topStack = stackTraceElements.subList(0, topLimit);
            List<StackTraceElement> bottomStack = stackTraceElements.subList(stackTraceElements.size() - bottomLimit, stackTraceElements.size());

            // Capacity is maxDepth + 1 because the marker sits between the two kept parts, giving
            // 71 elements for a cap of 70.
            List<StackTraceElement> truncatedTrace = new ArrayList<>(maxDepth + 1);
            truncatedTrace.addAll(topStack);
            truncatedTrace.add(new StackTraceElement("Skipped " + skipCount + " lines..", "", null, 0));
            truncatedTrace.addAll(bottomStack);
            return truncatedTrace;
        }
        // A null list, or one within maxDepth, comes back as the same instance.
        return stackTraceElements;
    }

    private static List<StackTraceElement> scrub(List<StackTraceElement> stackTraces) {
        if (stackTraces != null) {
            // Walks from the end toward index 0, so the first match is the highest-index agent
            // frame.
            for (int i = stackTraces.size() - 1; i >= 0; i--) {
                StackTraceElement element = stackTraces.get(i);
                if (element.getClassName().startsWith("java.com.chronon.apm")) { // scrub the rest of the stack
                    // Returns a view backed by the input that holds only the frames after the
                    // match; a match on the last element gives an empty list.
                    return stackTraces.subList(i + 1, stackTraces.size());
                }
            }
        }
        // Null input, or a list with no agent frame, comes back unchanged.
        return stackTraces;
    }
    public static List<StackTraceElement> removeParent(List<StackTraceElement> stackElements, List<StackTraceElement> parentBacktrace) {
        // Both stack-traces are arranged latest call first.
        // The stack is cut where the first two elements of the parent stack trace appear.
        parentBacktrace = StackTraceHelper.scrubAndTruncate(parentBacktrace); // scrub first
        // At least two parent frames are needed because the cut point is matched on a pair of
        // adjacent frames.
        if (parentBacktrace != null && parentBacktrace.size() > 1) { // proceed only if sensible parent stack trace
            StackTraceElement parentLatestFirst = parentBacktrace.get(0);
            StackTraceElement parentLatestSecond = parentBacktrace.get(1);
            List<StackTraceElement> newStack = new ArrayList<StackTraceElement>();
            int currentLength = stackElements.size();
            for (int i = 0; i < currentLength; i++) {
                StackTraceElement current = stackElements.get(i);
                // The first frame matches on class and method only, so its line may differ, while
                // the next frame must equal the parent's second element in full; a match at index
                // 3 keeps indexes 0 to 2.
                if (current != null && isSameClassAndMethod(current, parentLatestFirst) && (i + 1) < currentLength && stackElements.get(
                        i + 1).equals(parentLatestSecond)) {
                    break;
                }
                newStack.add(current);
            }
            // With no match this is a full copy of the same size, which is how TTElement tells
            // that nothing was removed.
            return newStack;
        } else {
            return stackElements;
        }
    }

    private static boolean isSameClassAndMethod(StackTraceElement one, StackTraceElement two) {
        // Reference equality covers two nulls; otherwise both must be non-null with equal class
        // and method names, and file and line are ignored.
        if (one == two) {
            return true;
        }
        if (one != null && two != null) {
            if (one.getClassName().equals(two.getClassName()) && one.getMethodName().equals(two.getMethodName())) {
                return true;
            }
        }
        return false;
    }
}
