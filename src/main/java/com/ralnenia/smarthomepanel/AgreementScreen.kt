/*
 * Renders a full-screen agreement gate: a background image with a dark gradient over it, and a
 * centred card on top. The card holds a header, a scrollable list of titled agreement sections, a
 * consent checkbox and two buttons. The only local state is the checkbox flag. That flag enables
 * the accept button, so onAccept can fire only after the box is ticked. Declining reaches
 * onDecline either from the exit button or from the system back gesture. What accepting or
 * declining leads to is left entirely to the caller's callbacks.
 */
package com.ralnenia.smarthomepanel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

/**
 * Neither callback runs during composition. Each is invoked only by a user action: the accept
 * button for onAccept, and the exit button or system back for onDecline.
 */
@Composable
fun AgreementScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // While this screen is in composition, the back gesture is taken over and treated as
    // declining. Without this, back would fall through to the default handling and could leave the
    // screen without either callback being called.
    BackHandler(onBack = onDecline)

    // Because this uses remember rather than rememberSaveable, the tick is lost when the screen
    // leaves composition or the activity is recreated, for example on rotation. The user then has
    // to tick the box again before the accept button becomes enabled.
    var checked by remember { mutableStateOf(false) }

    // The list is built once and kept for the life of this composition. Each entry pairs a section
    // title with its body text. The list order is exactly the order in which the sections are
    // shown by the loop below.
    val agreementBody = remember {
        listOf(
            "Назначение приложения" to
                "NOVA HOME — интерфейсная оболочка для Яндекс Умного дома. Приложение показывает сведения, доступные через Яндекс, и передаёт выбранные вами команды в сервис Яндекса. NOVA HOME не подключается напрямую к устройствам и не управляет ими в обход Яндекса.",
            "Устройства и сценарии" to
                "В NOVA HOME доступны только устройства, которые вы предварительно добавили в Яндекс и которые Яндекс поддерживает для соответствующего управления. Сценарии умного дома вы создаёте и настраиваете в Яндексе или в приложении производителя устройства; NOVA HOME не создаёт и не исполняет сценарии самостоятельно.",
            "Выполнение команд" to
                "Передача команды не подтверждает, что Яндекс или устройство её получили и выполнили. Работа зависит от сервиса Яндекса, производителя устройства, интернета, домашней сети и состояния оборудования. Отображаемое состояние может обновляться с задержкой. Для воды, отопления и дверей соблюдайте инструкции производителя и проверяйте фактическое состояние устройства. NOVA HOME не обнаруживает протечки и не является автономной системой аварийного отключения.",
            "Совместимость" to
                "Целевая версия приложения — Android 14 и новее. Работа проверялась на Samsung Galaxy Tab A9+ и Google Pixel 5 в отдельных конфигурациях. На устройствах с Android ниже 14, старых или малопроизводительных моделях и неподтверждённых конфигурациях отдельные функции могут работать нестабильно или быть недоступны. Сам год выпуска устройства не определяет совместимость.",
            "Сторонние сервисы" to
                "Яндекс, производители устройств, Android, интернет-провайдеры и погодные сервисы работают независимо от NOVA HOME. Их доступность и поддерживаемые функции могут меняться. Разработчик NOVA HOME не управляет этими сервисами и не может гарантировать их непрерывную работу.",
            "Ваши права" to
                "Используя приложение, вы подтверждаете, что имеете право подключать выбранный аккаунт Яндекса и управлять отображаемыми устройствами. Ответственность каждой стороны определяется её собственными действиями и применимым законодательством. Это соглашение не отменяет обязательных прав пользователя и не является отдельным согласием на обработку персональных данных."
        )
    }

    // Box children are drawn in declaration order. The background image is painted first, the
    // gradient overlay darkens it, and the card is drawn last on top of both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF100F0D))
    ) {
        Image(
            painter = painterResource(R.drawable.panel_background_clean),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay runs from black at 52% alpha at the top to the dark base colour at 82% alpha
        // at the bottom. The lower part of the image is therefore hidden more than the upper part.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.52f),
                            Color(0xFF100F0D).copy(alpha = 0.82f)
                        )
                    )
                )
        )

        // Modifiers apply in order: 92% width and 90% height first, then wrapContentWidth frees the
        // width so widthIn caps it at 1120dp, and on a very wide screen the card stops growing there.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.9f)
                .wrapContentWidth()
                .widthIn(max = 1120.dp)
                .border(BorderStroke(1.dp, gold.copy(alpha = 0.62f)), RoundedCornerShape(30.dp)),
            color = Color(0xFF171614).copy(alpha = 0.90f),
            shape = RoundedCornerShape(30.dp),
            shadowElevation = 28.dp
        ) {
            // The header, spacers, checkbox row and button row keep their natural heights. The
            // scrollable body below is weighted, so it receives whatever height is left inside the
            // 90%-height card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 30.dp, vertical = 24.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The icon carries no content description because it is decorative; the title
                    // text beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Outlined.VerifiedUser,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = gold
                    )
                    Column {
                        // The 4sp letter spacing widens this small 13sp label compared with the
                        // 25sp title beneath it.
                        Text(
                            "NOVA HOME",
                            color = gold,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 4.sp
                        )
                        Text(
                            "Пользовательское соглашение",
                            color = white,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))
                Text(
                    "Ознакомьтесь с условиями перед первым запуском.",
                    color = white.copy(alpha = 0.72f),
                    fontSize = 15.sp
                )
                Spacer(Modifier.height(14.dp))

                // Here modifier order matters. weight(1f) gives the column a bounded height, so
                // long text scrolls instead of pushing the checkbox and buttons off the card. clip
                // comes before background so the tint follows the rounded corners. The border is
                // applied before verticalScroll, so it stays on the fixed viewport. padding comes
                // after verticalScroll, so the padding is part of the scrolled content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.055f))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each pair is destructured into two Texts. Because spacedBy(12.dp) separates
                    // every child of the column, a title sits 12dp above its own body, the same
                    // gap as between one section and the next.
                    agreementBody.forEach { (title, body) ->
                        Text(
                            title,
                            color = gold,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            body,
                            color = white.copy(alpha = 0.88f),
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.045f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Writing the new value into checked triggers recomposition. That updates both
                    // this checkbox and the accept button's enabled flag. The Row has no click
                    // handler, so tapping the sentence beside the checkbox does not toggle it.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { checked = it },
                        modifier = Modifier.semantics {
                            // The visible sentence is a separate sibling that is not merged with
                            // the checkbox. This explicit description gives accessibility services
                            // a label for the checkbox itself.
                            contentDescription = "Принять пользовательское соглашение"
                        },
                        colors = CheckboxDefaults.colors(
                            checkedColor = gold,
                            uncheckedColor = gold.copy(alpha = 0.72f),
                            checkmarkColor = ink
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Я прочитал(а) и принимаю соглашение, включая ограничения совместимости.",
                        color = white.copy(alpha = 0.88f),
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                }

                Spacer(Modifier.height(10.dp))
                // Arrangement.spacedBy with Alignment.End packs both buttons against the right
                // edge with 12dp between them, with decline to the left of accept. Their minimum
                // widths add up to 180 + 12 + 235 = 427dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    // Decline is always enabled, so the user can leave without ticking the box.
                    OutlinedButton(
                        onClick = onDecline,
                        modifier = Modifier
                            .height(52.dp)
                            .widthIn(min = 180.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = white.copy(alpha = 0.90f)
                        ),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.26f))
                    ) {
                        Text("Выйти из приложения", fontWeight = FontWeight.Medium)
                    }
                    // While checked is false the button ignores clicks, so onAccept cannot run.
                    // Unticking the box disables it again. In that state the disabled colours show
                    // gold at 30% alpha behind ink at 58% alpha.
                    Button(
                        onClick = onAccept,
                        modifier = Modifier
                            .height(52.dp)
                            .widthIn(min = 235.dp),
                        enabled = checked,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = gold,
                            contentColor = ink,
                            disabledContainerColor = gold.copy(alpha = 0.30f),
                            disabledContentColor = ink.copy(alpha = 0.58f)
                        )
                    ) {
                        // The icon's description is null because the "Принять и продолжить" label
                        // in the same button already names the action.
                        Icon(Icons.Outlined.Check, null, Modifier.size(21.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Принять и продолжить", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
