package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrelix.tools.naraapp.license.LicenseClient
import com.norrelix.tools.naraapp.license.LicenseState
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naracore.ui.NorrelixColors

/** Экран ввода ключа: без лицензии приложение дальше не пускает. */
@Composable
fun LicenseScreen(state: AppState) {
    Box(Modifier.fillMaxSize().background(NorrelixColors.background), contentAlignment = Alignment.Center) {
        Column(Modifier.width(520.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                NorrelixMark(48.dp)
                Text("Norrelix Maps", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("Введите ключ лицензии, чтобы открыть каталог.", color = NorrelixColors.textMuted)
            OutlinedTextField(
                value = state.keyInput,
                onValueChange = { state.keyInput = it },
                label = { Text("Ключ") },
                placeholder = { Text("DSC-XXXXX-XXXXX-XXXXX-XXXXX") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("key"),
            )
            Button(onClick = { state.activate() }, enabled = state.licenseState !is LicenseState.Checking) {
                Text("Активировать")
            }
            LicenseVerdict(state)
            ServerField(state)
            if (state.status.isNotEmpty()) Text(state.status, color = NorrelixColors.textMuted)
        }
    }
}

@Composable
private fun LicenseVerdict(state: AppState) {
    when (val ls = state.licenseState) {
        LicenseState.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth())
        is LicenseState.Rejected -> Text(ls.message, color = NorrelixColors.error)
        is LicenseState.Offline -> Text(ls.message, color = NorrelixColors.error)
        is LicenseState.BoundElsewhere -> {
            Text(
                "Ключ привязан к другому компьютеру. Перенос доступен " +
                    LicenseClient.formatDate(ls.transferAvailableAt) + ".",
                color = NorrelixColors.error,
            )
            if (ls.canTransferNow) {
                OutlinedButton(onClick = { state.transferHere() }) { Text("Перенести ключ на этот компьютер") }
            }
        }
        LicenseState.Missing, is LicenseState.Active -> Unit
    }
}

/** Адрес сервера: его предлагают проверить сообщения о лицензии; то же поле есть в настройках. */
@Composable
internal fun ServerField(state: AppState) {
    var text by remember(state.settings.serverUrl) { mutableStateOf(state.settings.serverUrl) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Адрес сервера") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(onClick = { state.updateServer(text) }, enabled = text != state.settings.serverUrl) {
            Text("Сохранить")
        }
    }
}
