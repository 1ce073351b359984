package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelvono.list.R;
import com.pelvono.list.widget.WidgetDataManager;
import com.pelvono.list.widget.WidgetGoal;
import com.pelvono.list.widget.WidgetTodo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * 任务远程视图工厂类
 */
public final class TaskRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @NotNull
    public final Context context;

    @NotNull
    public final Intent intent;

    @NotNull
    public List<WidgetTodo> todos;

    @Nullable
    public String lastText;

    public TaskRemoteViewsFactory(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.context = context;
        this.intent = intent;
        this.todos = CollectionsKt.emptyList();
    }

    @Override
    public int getCount() {
        return this.todos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @Nullable
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading row.
        return null;
    }

    @Override
    @NotNull
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.task_item_layout);

        // A position past the end of the list still returns a row, built from the bare layout with
        // nothing filled in.
        if (position < this.todos.size()) {
            WidgetTodo todo = this.todos.get(position);

            // 设置任务文字
            CharSequence resolvedText = todo.getText();
            if (resolvedText.length() == 0) {
                resolvedText = "未命名的任务";
            }
            rv.setTextViewText(R.id.task_text, resolvedText);

            // 设置默认的checkbox图标
            rv.setImageViewResource(R.id.task_checkbox, R.drawable.ic_checkbox_unchecked);

            System.out.println("DEBUG: TaskWidgetService - 显示未完成任务 '" + todo.getText() + "");
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Every row comes from the single task_item_layout, so one view type is enough.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when a todo is done: not stable.
        return false;
    }

    @Override
    public void onCreate() {
        System.out.println("DEBUG: TaskRemoteViewsFactory - onCreate被调用");
    }

    @Override
    public void onDataSetChanged() {
        System.out.println("DEBUG: TaskWidgetService - onDataSetChanged被调用");

        // 获取widget对应的goal ID
        String goalId = this.intent.getStringExtra("goal_id");
        // The widget id falls back to -1 when the extra is absent and is only written to the log.
        int appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        System.out.println("DEBUG: TaskWidgetService - WidgetId: " + appWidgetId + ", GoalId: " + goalId);

        if (goalId != null) {
            List<WidgetGoal> allGoals = WidgetDataManager.INSTANCE.loadAllGoals(this.context);
            WidgetGoal goal = null;
            for (WidgetGoal candidate : allGoals) {
                if (Intrinsics.areEqual(candidate.getId(), goalId)) {
                    goal = candidate;
                    break;
                }
            }

            List<WidgetTodo> allTodos = goal != null ? goal.getTodos() : null;
            if (allTodos == null) {
                allTodos = CollectionsKt.emptyList();
            }

            // 只显示未完成的任务
            List<WidgetTodo> filtered = new ArrayList<>();
            for (WidgetTodo todo : allTodos) {
                if (!todo.getDone()) {
                    filtered.add(todo);
                }
            }
            // A new list is built and assigned as a whole, so getCount and getViewAt never read a
            // list that is only partly filtered.
            this.todos = filtered;

            System.out.println("DEBUG: TaskWidgetService - 总任务数: " + allTodos.size() + ", 未完成任务数: " + this.todos.size());

            // 打印所有未完成任务的文字用于调试
            List<WidgetTodo> list = this.todos;
            int index = 0;
            for (WidgetTodo todo : list) {
                int nextIndex = index + 1;
                // The counter can go negative only by wrapping past Integer.MAX_VALUE, and
                // throwIndexOverflow stops the loop in that case.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                System.out.println("DEBUG: TaskWidgetService - 未完成任务" + index + ": '" + todo.getText() + "'");
                index = nextIndex;
            }
        } else {
            this.todos = CollectionsKt.emptyList();
            System.out.println("DEBUG: TaskWidgetService - 没有目标ID，任务列表为空");
        }
    }

    @Override
    public void onDestroy() {
    }
}
