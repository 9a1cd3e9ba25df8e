/*
 * The shared building blocks of every settings page: a scaffold with a back arrow, a title and a
 * scrolling column, titled sections, dividers, and one row per kind of setting (switch, slider,
 * choice, action, text). The rows keep no state of their own: each shows the value it is given
 * and hands every change to its callback, so a page redraws only when the stored settings come
 * back through the flow.
 */
package com.example.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AccentRed
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlin.math.roundToInt

/**
 * A settings page: a header row with the back arrow, [title] and [subtitle], over a column that
 * scrolls as a whole, so every row of the page is composed at once.
 */
@Composable
fun SettingsScaffold(
    title: String,
    subtitle: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
            }
            Column {
                Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = TextSecondary, fontSize = 12.sp)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/** A small accent-coloured header over a rounded card holding the section's rows. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(DarkSurface)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            content = content
        )
    }
}

/** A hairline between two rows of one section. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = DarkBorder)
}

/** Title and explanation stacked, the left part of every row. */
@Composable
private fun RowText(title: String, subtitle: String, modifier: Modifier = Modifier, titleColor: Color = TextPrimary) {
    Column(modifier = modifier) {
        Text(title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, color = TextSecondary, fontSize = 12.sp)
    }
}

/**
 * The whole row toggles, not only the switch, and the switch itself only shows [checked]; the
 * callback receives the opposite of it.
 */
@Composable
fun SettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowText(title, subtitle, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A slider with its current value printed by [valueLabel] beside the title. [steps] counts the
 * stops between the two ends, as Compose's Slider does; the slider carries [title] as its test
 * tag.
 */
@Composable
fun SettingSliderRow(
    title: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueLabel: (Float) -> String,
    onValueChange: (Float) -> Unit,
    subtitle: String,
    steps: Int = 0
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowText(title, subtitle, Modifier.weight(1f))
            Text(valueLabel(value), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            modifier = Modifier.testTag(title)
        )
    }
}

/** One chip per option; the chip equal to [selectedValue] is shown selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingChoiceRow(
    title: String,
    selectedValue: String,
    options: List<String>,
    onOptionSelect: (String) -> Unit,
    description: String
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        RowText(title, description)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selectedValue,
                    onClick = { onOptionSelect(option) },
                    label = { Text(option, fontSize = 12.sp) }
                )
            }
        }
    }
}

/** A tappable row; a [destructive] one draws its title in red. */
@Composable
fun SettingActionRow(
    title: String,
    subtitle: String,
    destructive: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowText(title, subtitle, Modifier.weight(1f), if (destructive) AccentRed else TextPrimary)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextSecondary)
    }
}

/** A single-line text field; every keystroke hands the whole text to [onChange]. */
@Composable
fun SettingTextRow(
    title: String,
    value: String,
    placeholder: String,
    subtitle: String,
    onChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        RowText(title, subtitle)
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            placeholder = { Text(placeholder, color = TextSecondary, fontSize = 13.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
    }
}

// Slider for whole-number settings; the slider's float value is rounded
@Composable
internal fun IntSliderRow(
    title: String,
    subtitle: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    suffix: String,
    steps: Int,
    onChange: (Int) -> Unit
) {
    // A drag to 7.6 reports 8 to onChange and labels it as 8 followed by suffix; steps passes
    // straight through to fix the slider's discrete positions.
    SettingSliderRow(
        title = title,
        value = value.toFloat(),
        valueRange = range,
        valueLabel = { "${it.roundToInt()}$suffix" },
        onValueChange = { onChange(it.roundToInt()) },
        subtitle = subtitle,
        steps = steps
    )
}
