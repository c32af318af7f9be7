package com.evdevio.walnut.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** What a Compose screen shows (its texts, in order) and taps on it, through its semantics. */
public final class ComposeScreen {

    private ComposeScreen() {
    }

    /** The screen's texts, one per line, once it shows [expected]. */
    public static String textOnceShown(Activity screen, String expected) {
        SplitSupport.waitFor(() -> text(screen).contains(expected));
        return text(screen);
    }

    public static String text(Activity screen) {
        ViewRootForTest root = root(screen.getWindow().getDecorView());
        if (root == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String line : texts(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), new ArrayList<>())) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /** Taps the innermost clickable part of the screen that shows [text]. */
    @SuppressWarnings("unchecked")
    public static void tap(Activity screen, String text) {
        SemanticsNode node = clickable(root(screen.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
        if (node == null) {
            throw new AssertionError("nothing to tap with " + text + " in\n" + text(screen));
        }
        ((AccessibilityAction<Function0<Boolean>>) (Object) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()))
                .getAction().invoke();
        SplitSupport.waitFor(() -> true);
    }

    /** Taps the clickable image of the screen described as [description]. */
    @SuppressWarnings("unchecked")
    public static void tapDescribed(Activity screen, String description) {
        SemanticsNode node = described(root(screen.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), description);
        if (node == null) {
            throw new AssertionError("nothing to tap described as " + description + " in\n" + text(screen));
        }
        ((AccessibilityAction<Function0<Boolean>>) (Object) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()))
                .getAction().invoke();
        SplitSupport.waitFor(() -> true);
    }

    /** Types [value] into the text field labelled [label], as the keyboard would. */
    @SuppressWarnings("unchecked")
    public static void type(Activity screen, String label, String value) {
        SemanticsNode node = field(root(screen.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), label);
        if (node == null) {
            throw new AssertionError("no field " + label + " in\n" + text(screen));
        }
        ((AccessibilityAction<Function1<AnnotatedString, Boolean>>) (Object) node.getConfig().get(SemanticsActions.INSTANCE.getSetText()))
                .getAction().invoke(new AnnotatedString(value, java.util.Collections.emptyList(), java.util.Collections.emptyList()));
        SplitSupport.waitFor(() -> true);
    }

    private static SemanticsNode field(SemanticsNode node, String label) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = field(child, label);
            if (found != null) {
                return found;
            }
        }
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getSetText())
                && String.join("\n", texts(node, new ArrayList<>())).contains(label)) {
            return node;
        }
        return null;
    }

    /** Toggles the checkbox in the row of the screen that shows [text]. */
    @SuppressWarnings("unchecked")
    public static void tapCheckbox(Activity screen, String text) {
        SemanticsNode row = row(root(screen.getWindow().getDecorView()).getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
        SemanticsNode box = toggleable(row);
        if (box == null) {
            throw new AssertionError("no checkbox by " + text + " in\n" + text(screen));
        }
        ((AccessibilityAction<Function0<Boolean>>) (Object) box.getConfig().get(SemanticsActions.INSTANCE.getOnClick()))
                .getAction().invoke();
        SplitSupport.waitFor(() -> true);
    }

    private static SemanticsNode row(SemanticsNode node, String text) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = row(child, text);
            if (found != null) {
                return found;
            }
        }
        return toggleable(node) != null && String.join("\n", texts(node, new ArrayList<>())).contains(text) ? node : null;
    }

    private static SemanticsNode toggleable(SemanticsNode node) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = toggleable(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SemanticsNode clickable(SemanticsNode node, String text) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = clickable(child, text);
            if (found != null) {
                return found;
            }
        }
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())
                && String.join("\n", texts(node, new ArrayList<>())).contains(text)) {
            return node;
        }
        return null;
    }

    private static SemanticsNode described(SemanticsNode node, String description) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = described(child, description);
            if (found != null) {
                return found;
            }
        }
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())
                && node.getConfig().contains(SemanticsProperties.INSTANCE.getContentDescription())
                && node.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).contains(description)) {
            return node;
        }
        return null;
    }

    private static List<String> texts(SemanticsNode node, List<String> texts) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString line : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
                texts.add(line.getText());
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            texts(child, texts);
        }
        return texts;
    }

    private static ViewRootForTest root(View view) {
        if (view instanceof ViewRootForTest) {
            return (ViewRootForTest) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewRootForTest found = root(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
