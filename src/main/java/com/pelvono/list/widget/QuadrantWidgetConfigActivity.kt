/*
 * Lets the user set a title and colour for each of the four quadrants of one home-screen widget,
 * plus whether counts are shown, and saves them. onCreate reads the widget id from the launching
 * intent, and setupViews loads the saved values into the fields. setupViews also builds one
 * mutable map of chosen colours that the four colour dialogs write and saveConfig reads. Nothing
 * is saved until confirm. Confirm writes both settings through WidgetDataManager, asks the
 * provider to redraw the widget, broadcasts a change and returns RESULT_OK with the id.
 */
package com.pelvono.list.widget

import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelvono.list.R

class QuadrantWidgetConfigActivity : AppCompatActivity() {
    
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a real id. Every read and
     * write of saved settings is keyed by it.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // A missing extras bundle and a missing key both leave the id invalid, which is handled
        // just below.
        val extras = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }
        
        // 如果没有获取到widgetId，直接关闭
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Returns before setContentView, so setupViews never runs and no view lookups happen
            // without a widget.
            finish()
            return
        }
        
        setContentView(R.layout.activity_quadrant_widget_config)
        setupViews()
    }
    
    /**
     * The titles, colour map and preset list built here live only as locals. They reach the other
     * methods through the listener lambdas, so a dialog's changes stay visible to a later confirm
     * click.
     */
    private fun setupViews() {
        val et1 = findViewById<EditText>(R.id.et_q1_title)
        val et2 = findViewById<EditText>(R.id.et_q2_title)
        val et3 = findViewById<EditText>(R.id.et_q3_title)
        val et4 = findViewById<EditText>(R.id.et_q4_title)

        // 颜色选择按钮
        val btn1 = findViewById<Button>(R.id.btn_q1_color)
        val btn2 = findViewById<Button>(R.id.btn_q2_color)
        val btn3 = findViewById<Button>(R.id.btn_q3_color)
        val btn4 = findViewById<Button>(R.id.btn_q4_color)

        // 颜色预览视图
        val preview1 = findViewById<View>(R.id.preview_q1)
        val preview2 = findViewById<View>(R.id.preview_q2)
        val preview3 = findViewById<View>(R.id.preview_q3)
        val preview4 = findViewById<View>(R.id.preview_q4)

        // The checkbox takes the second value of the pair that getDisplaySettings returns.
        // saveConfig writes it back from isChecked.
        val cbShowCounts = findViewById<CheckBox>(R.id.cb_show_counts)
        val btnConfirm = findViewById<Button>(R.id.confirm_button)
        val btnCancel = findViewById<Button>(R.id.cancel_button)

        // 加载已保存的配置
        cbShowCounts.isChecked = WidgetDataManager.getDisplaySettings(this, widgetId).second
        // config is a nullable pair of titles and colour ints. If nothing was saved, the default
        // titles and an empty colour map are used instead.
        val config = WidgetDataManager.getQuadrantConfig(this, widgetId)
        val defaultTitles = mapOf(
            "q1" to "重要且紧急",
            "q2" to "重要不紧急",
            "q3" to "不重要但紧急",
            "q4" to "不重要不紧急"
        )
        // Even with a saved map, each key falls back on its own. A map without "q3" still shows
        // the default third title.
        val titles = config?.first ?: defaultTitles
        et1.setText(titles["q1"] ?: defaultTitles["q1"])
        et2.setText(titles["q2"] ?: defaultTitles["q2"])
        et3.setText(titles["q3"] ?: defaultTitles["q3"])
        et4.setText(titles["q4"] ?: defaultTitles["q4"])
        
        // 加载已保存的颜色配置
        val savedColors = config?.second ?: emptyMap()
        
        // 转换颜色格式并存储（0 表示未设置颜色）
        val savedColorHexes = savedColors.mapValues { (_, colorInt) ->
            if (colorInt == 0) ""
            else String.format("#%06X", colorInt and 0xFFFFFF)
        }
        // Each quadrant holds either a hex string or "" for no colour. For example, a saved
        // 0xFF4CAF50 becomes "#4CAF50", because the mask drops alpha and %06X pads to six
        // uppercase digits. An absent key also becomes "".
        val selectedColors = mutableMapOf(
            "q1" to (savedColorHexes["q1"] ?: ""),
            "q2" to (savedColorHexes["q2"] ?: ""),
            "q3" to (savedColorHexes["q3"] ?: ""),
            "q4" to (savedColorHexes["q4"] ?: "")
        )
        
        // 设置颜色预览背景，未设置颜色时使用默认色
        applyPreviewColor(preview1, "#FF5252", selectedColors["q1"])
        applyPreviewColor(preview2, "#FF9800", selectedColors["q2"])
        applyPreviewColor(preview3, "#03A9F4", selectedColors["q3"])
        applyPreviewColor(preview4, "#4CAF50", selectedColors["q4"])
        
        // 预设颜色列表
        val presetColors = listOf(
            "#1976D2", "#2196F3", "#42A5F5", "#64B5F6",  // 蓝色系
            "#7B1FA2", "#9C27B0", "#BA68C8",              // 紫色系
            "#388E3C", "#4CAF50", "#66BB6A", "#81C784",  // 绿色系
            "#F57C00", "#FF9800", "#FFB74D",              // 橙色系
            "#C62828", "#E53935", "#EF5350",              // 红色系
            "#00897B", "#26A69A", "#4DB6AC",             // 青色系
            "#5D4037", "#616161", "#757575", "#90A4AE"   // 棕色与灰色系
        )
        
        // 颜色按钮点击事件
        btn1.setOnClickListener { onQuadrant1PreviewClick(preview1, presetColors, selectedColors, this, it) }
        // All four buttons share one selectedColors map and the same preset list. They differ only
        // in the preview view they pass on.
        btn2.setOnClickListener { onQuadrant2PreviewClick(preview2, presetColors, selectedColors, this, it) }
        btn3.setOnClickListener { onQuadrant3PreviewClick(preview3, presetColors, selectedColors, this, it) }
        btn4.setOnClickListener { onQuadrant4PreviewClick(preview4, presetColors, selectedColors, this, it) }
        
        // The confirm handler receives the live views and the map, so it reads whatever the user
        // has entered at the moment of the click.
        btnConfirm.setOnClickListener { saveConfig(cbShowCounts, this, et1, defaultTitles, et2, et3, et4, selectedColors, it) }
        btnCancel.setOnClickListener { onCancelClick(this, it) }
    }
    
    /**
     * Opens a single-choice list of the presets for one quadrant. Picking an item applies it at
     * once and closes the dialog. The negative button clears the choice instead. Dismissing the
     * dialog any other way leaves the map and preview unchanged.
     */
    private fun showColorPickerDialog(
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        activity: QuadrantWidgetConfigActivity,
        quadrantKey: String,
        preview: View,
        title: String
    ) {
        // Labels are matched on the exact uppercase hex string and always show the hex after the
        // name. The list order follows presetColors, so a clicked index maps straight back to its
        // colour.
        val colorNames = presetColors.map { color ->
            val name = when (color) {
                "#1976D2" -> "经典蓝"
                "#2196F3" -> "明亮蓝"
                "#42A5F5" -> "天空蓝"
                "#64B5F6" -> "浅蓝"
                "#7B1FA2" -> "深紫"
                "#9C27B0" -> "紫色"
                "#BA68C8" -> "淡紫"
                "#388E3C" -> "深绿"
                "#4CAF50" -> "绿色"
                "#66BB6A" -> "浅绿"
                "#81C784" -> "薄荷绿"
                "#F57C00" -> "深橙"
                "#FF9800" -> "橙色"
                "#FFB74D" -> "浅橙"
                "#C62828" -> "深红"
                "#E53935" -> "红色"
                "#EF5350" -> "粉红"
                "#00897B" -> "深青"
                "#26A69A" -> "青色"
                "#4DB6AC" -> "浅青"
                "#5D4037" -> "棕色"
                "#616161" -> "深灰"
                "#757575" -> "灰色"
                "#90A4AE" -> "蓝灰"
                else -> "颜色"
            }
            "$name ($color)"
        }.toTypedArray()

        // The check mark is set only when the stored string equals a preset exactly. For example,
        // "#4CAF50" gives index 8. "" or a saved colour outside the presets gives -1, and then no
        // item is checked.
        val currentIndex = presetColors.indexOf(selectedColors[quadrantKey]).takeIf { it >= 0 } ?: -1

        AlertDialog.Builder(activity)
            .setTitle("选择颜色 - $title")
            .setSingleChoiceItems(colorNames, currentIndex) { dialog, which ->
                onColorSelected(presetColors, selectedColors, quadrantKey, preview, dialog, which)
            }
            .setNegativeButton("使用默认") { dialog, which ->
                onUseDefaultColor(selectedColors, quadrantKey, preview, dialog, which)
            }
            .show()
    }

    /**
     * which is a position in presetColors, because the dialog items were built from that list in
     * the same order.
     */
    private fun onColorSelected(
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        quadrantKey: String,
        preview: View,
        dialog: DialogInterface,
        which: Int
    ) {
        val selectedColor = presetColors[which]
        selectedColors[quadrantKey] = selectedColor
        // A preset always parses, so passing it as both the fallback and the raw value simply
        // paints it.
        applyPreviewColor(preview, selectedColor, selectedColor)
        dialog.dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUseDefaultColor(
        selectedColors: MutableMap<String, String>,
        quadrantKey: String,
        preview: View,
        dialog: DialogInterface,
        which: Int
    ) {
        // The empty string marks the quadrant as unset. Saving stores it that way, and the preview
        // falls back to the per-quadrant colour chosen below.
        selectedColors[quadrantKey] = ""
        val defaultColor = when (quadrantKey) {
            "q1" -> "#FF5252"
            "q2" -> "#FF9800"
            "q3" -> "#03A9F4"
            else -> "#4CAF50"
        }
        // The raw value is null, so applyPreviewColor always paints the quadrant's fixed default.
        // These four defaults match the ones used in setupViews.
        applyPreviewColor(preview, defaultColor, null)
        dialog.dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQuadrant1PreviewClick(
        preview1: View,
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        activity: QuadrantWidgetConfigActivity,
        it: View
    ) {
        // The key picks the map entry to change, and the title text only labels the dialog.
        showColorPickerDialog(presetColors, selectedColors, activity, "q1", preview1, "第一象限")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQuadrant2PreviewClick(
        preview2: View,
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        activity: QuadrantWidgetConfigActivity,
        it: View
    ) {
        showColorPickerDialog(presetColors, selectedColors, activity, "q2", preview2, "第二象限")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQuadrant3PreviewClick(
        preview3: View,
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        activity: QuadrantWidgetConfigActivity,
        it: View
    ) {
        showColorPickerDialog(presetColors, selectedColors, activity, "q3", preview3, "第三象限")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQuadrant4PreviewClick(
        preview4: View,
        presetColors: List<String>,
        selectedColors: MutableMap<String, String>,
        activity: QuadrantWidgetConfigActivity,
        it: View
    ) {
        showColorPickerDialog(presetColors, selectedColors, activity, "q4", preview4, "第四象限")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(activity: QuadrantWidgetConfigActivity, it: View) {
        // Finishes without calling setResult, so the activity returns the default RESULT_CANCELED.
        activity.finish()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun saveConfig(
        cbShowCounts: CheckBox,
        activity: QuadrantWidgetConfigActivity,
        et1: EditText,
        defaultTitles: Map<String, String>,
        et2: EditText,
        et3: EditText,
        et4: EditText,
        selectedColors: MutableMap<String, String>,
        it: View
    ) {
        // The display setting is written before the titles. Only the checkbox value comes from the
        // user, and the 3 is passed as written.
        WidgetDataManager.saveDisplaySettings(activity, activity.widgetId, 3, cbShowCounts.isChecked)
        
        // Blank or whitespace-only input falls back to the default, so "   " saves the stock
        // title. The !! relies on setupViews passing a map that holds all four keys.
        val title1 = et1.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitles["q1"]!!
        val title2 = et2.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitles["q2"]!!
        val title3 = et3.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitles["q3"]!!
        val title4 = et4.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultTitles["q4"]!!
        
        // 保存标题和颜色
        WidgetDataManager.saveQuadrantConfig(activity, activity.widgetId, 
            mapOf(
                "q1" to title1,
                "q2" to title2,
                "q3" to title3,
                "q4" to title4
            ),
            mapOf(
                "q1" to (selectedColors["q1"] ?: ""),
                "q2" to (selectedColors["q2"] ?: ""),
                "q3" to (selectedColors["q3"] ?: ""),
                "q4" to (selectedColors["q4"] ?: "")
            )
        )
        
        // 强制更新widget
        val appWidgetManager = AppWidgetManager.getInstance(activity)
        // Called only after both saves, so the redraw is requested once the new titles and colours
        // have been written.
        QuadrantWidgetProvider.updateWidget(activity, appWidgetManager, activity.widgetId)
        
        // 额外发送一个广播通知，确保widget更新
        try {
            // Any exception from the broadcast is swallowed, so the result is still set and the
            // activity still closes.
            activity.sendBroadcast(Intent("com.pelvono.list.WIDGET_DATA_CHANGED"))
        } catch (_: Exception) {}
        
        // The result intent carries the same widget id, which is what the widget host expects back
        // from a configuration activity with RESULT_OK.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId)
        activity.setResult(RESULT_OK, resultValue)
        activity.finish()
    }

    /**
     * Returns null for null, empty or blank input, and for any string Color.parseColor rejects by
     * throwing. It never throws itself.
     */
    private fun parseColorOrNull(color: String?): Int? {
        return try {
            if (color.isNullOrBlank()) null else Color.parseColor(color)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The fallback is parsed without a guard, so callers must pass a valid colour string for it. A
     * bad or empty rawColor quietly shows that fallback.
     */
    private fun applyPreviewColor(preview: View, defaultColor: String, rawColor: String?) {
        val parsedColor = parseColorOrNull(rawColor)
        preview.setBackgroundColor(parsedColor ?: Color.parseColor(defaultColor))
    }
}
