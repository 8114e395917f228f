/*
 * Checks that a CompletableTask keeps the first result or exception it is given and refuses every
 * later completion. Private result and exception fields are read by reflection to confirm which
 * value was kept.
 */
package com.google.android.gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompletableTaskTest {
    /**
     * Reads the named private field of the given task object.
     */
    private static Object get(Object t, String name) throws Exception {
        Field f = CompletableTask.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(t);
    }

    /** first completes it with v in field; later completions are refused. */
    private static void completesOnce(String field, Object v, Consumer<CompletableTask<Object>> first) throws Exception {
        CompletableTask<Object> t = new CompletableTask<>();
        first.accept(t);
        // After completion both setters throw IllegalStateException with this message, the try
        // methods return false, and the kept value stays the very same object.
        assertEquals("Task is already complete", assertThrows(IllegalStateException.class, () -> t.setResult(1)).getMessage());
        assertThrows(IllegalStateException.class, () -> t.setException(new Exception()));
        assertFalse(t.trySetResult(2));
        assertFalse(t.trySetException(new Exception()));
        assertSame(v, get(t, field));
    }

    @Test
    public void completesOnceWithResultOrException() throws Exception {
        Exception e = new Exception();
        // A null result still completes the task, so completion is not judged by the result field
        // being non-null.
        completesOnce("result", null, t -> t.setResult(null));
        completesOnce("result", "a", t -> assertTrue(t.trySetResult("a")));
        completesOnce("exception", e, t -> t.setException(e));
        completesOnce("exception", e, t -> assertTrue(t.trySetException(e)));
    }

    @Test
    public void nullExceptionIsRefusedAndLeavesTaskOpen() {
        CompletableTask<String> t = new CompletableTask<>();
        // A null exception throws NullPointerException from both setters without completing the
        // task, which is why a later trySetResult still returns true.
        assertThrows(NullPointerException.class, () -> t.setException(null));
        assertThrows(NullPointerException.class, () -> t.trySetException(null));
        assertTrue(t.trySetResult("a"));
    }
}
