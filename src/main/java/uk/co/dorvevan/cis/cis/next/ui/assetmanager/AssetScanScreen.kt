/*
 * Lets an officer find one asset by NFC tag, QR code or typed values, then act on it.
 * AssetScanViewModel owns each lookup and its result state: loading, error, a found asset, or the
 * tag and code that matched nothing. This screen only feeds it QR text and manual entries and
 * draws whichever result card that state calls for. QR reading happens here: a camera picture is
 * decoded off the main thread with ZXing and then deleted, and only the decoded text reaches the
 * view model. A local qrMessage reports pictures without a code and is cleared before each new
 * scan or lookup.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.dorvevan.cis.cis.next.ui.components.ContentCard
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.forms.components.rememberPhotoCapture
import uk.co.dorvevan.cis.cis.next.ui.guides.content.AssetGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy

/**
 * Finds one asset: an NFC tag read while the screen is open (the view model listens), a QR code
 * read from a camera picture, or a tag or code typed in. A found asset shows its details with
 * Check In / Out and Edit; an unknown one can be added with the looked-up ids filled in.
 */
@Composable
fun AssetScanScreen(
    onBack: () -> Unit,
    onCheckInOut: (AssetMobileDto) -> Unit,
    onCreate: (AssetMobileDto) -> Unit,
    onNfcOrQr: (String, String) -> Unit,
) {
    // The view model is held by the enclosing ViewModelStoreOwner, so its lookup state outlives
    // recompositions of this screen.
    val viewModel: AssetScanViewModel = viewModel(factory = AssetScanViewModel.Factory())
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // The typed values use rememberSaveable, so they survive configuration changes, which plain
    // remember would not.
    var manualNfc by rememberSaveable { mutableStateOf("") }
    var manualQr by rememberSaveable { mutableStateOf("") }
    // A picture with no readable code is reported here, beside the view model's own errors.
    var qrMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // rememberPhotoCapture returns a launcher that is called to take a picture. Its callback gets
    // the written file, and a null file starts no decoding.
    val scanQr = rememberPhotoCapture { file ->
        if (file != null) scope.launch {
            // Decoding loads and scans a full camera bitmap, so it runs on Dispatchers.Default.
            // The coroutine belongs to the composition's scope and is cancelled if the screen
            // leaves composition.
            val code = withContext(Dispatchers.Default) { decodeQrCode(file) }
            // The picture is deleted whether or not a code was found, so only the decoded text is
            // kept.
            file.delete()
            if (code != null) viewModel.onQrScanned(code)
            else qrMessage = "No QR code found in the picture. Try again closer to the code."
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            AppScreenHeader(title = "Scan Asset", onBack = onBack, guide = AssetGuides.SCAN)
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ContentCard(Modifier.guideAnchor("assetscan.nfc")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Nfc, contentDescription = null, tint = WarmSand, modifier = Modifier.size(32.dp))
                        Text(
                            "Hold your phone near the asset's NFC tag",
                            color = OnCardPrimary,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 12.dp).weight(1f),
                        )
                        // The spinner follows the view model's isLoading, whichever input started
                        // the lookup.
                        if (uiState.isLoading) CircularProgressIndicator(color = WarmSand, modifier = Modifier.size(24.dp))
                    }
                    // qrMessage is cleared before the camera opens, so an earlier "no code"
                    // message does not stay beside a new result.
                    Button(
                        onClick = {
                            qrMessage = null
                            scanQr()
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).guideAnchor("assetscan.qr"),
                        colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                    ) {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                        Text("Scan QR Code", modifier = Modifier.padding(start = 8.dp))
                    }
                }

                ContentCard(Modifier.guideAnchor("assetscan.manual")) {
                    Text("Enter a tag manually", color = OnCardPrimary, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(manualNfc, { manualNfc = it }, label = { Text("NFC Tag") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(manualQr, { manualQr = it }, label = { Text("QR Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Both typed values are passed as they are, and either may be empty. The
                    // button is disabled while a lookup is loading, so a second lookup cannot
                    // start on top of it.
                    Button(
                        onClick = {
                            qrMessage = null
                            viewModel.lookupManualEntry(manualNfc, manualQr)
                        },
                        enabled = !uiState.isLoading,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = DeepBlue, contentColor = textOnNavy),
                    ) { Text("Look Up") }
                }

                (uiState.errorMessage ?: qrMessage)?.let {
                    // The view model's error takes precedence over qrMessage when both are set.
                    // The text sits on a white rounded background rather than directly on the
                    // gradient.
                    Text(it, color = errorRed, fontSize = 14.sp, modifier = Modifier.background(CardWhite, RoundedCornerShape(8.dp)).padding(8.dp))
                }

                // Drawn only while the view model holds a found asset. The type and supplier ids
                // are turned into names by helpers on the UI state.
                uiState.foundAsset?.let { asset ->
                    ContentCard(Modifier.guideAnchor("assetscan.result")) {
                        Text(asset.name ?: "Unnamed asset", color = OnCardPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Detail("Type", uiState.typeName(asset.assetTypeId))
                        Detail("Supplier", uiState.supplierName(asset.assetSupplierId))
                        Detail("Site", asset.siteName)
                        Detail("Serial number", asset.serialNumber)
                        // Status codes "O" and "I" become words. Any other value is shown as it
                        // is, and a null or blank one hides the line through Detail.
                        Detail("Status", when (asset.status) { "O" -> "Checked Out"; "I" -> "Checked In"; else -> asset.status })
                        Detail("Due back", asset.dueDate)
                        // The blocked flag only adds a warning line; the Check In / Out button
                        // below stays enabled.
                        if (asset.blockedCheckOut) Text("Blocked for check-out", color = errorRed, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 8.dp)) {
                            Button(
                                onClick = {
                                    onCheckInOut(asset)
                                    // Re-armed for the next read, so a stale status is not shown on return.
                                    viewModel.dismissResult()
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                            ) { Text("Check In / Out") }
                            // Edit passes the found asset to the same onCreate callback that the
                            // not-found path's caller may use, so which screen opens is up to the
                            // caller.
                            OutlinedButton(onClick = { onCreate(asset) }, modifier = Modifier.weight(1f)) { Text("Edit", color = DeepBlue) }
                        }
                        // Unlike the Check In / Out button, this only calls dismissResult and does
                        // not navigate.
                        OutlinedButton(onClick = viewModel::dismissResult, modifier = Modifier.fillMaxWidth()) { Text("Scan Another", color = DeepBlue) }
                    }
                }

                // The card shows when either value found no asset. A value that was not tried is
                // null, and Detail hides its line.
                if (uiState.notFoundNfcTag != null || uiState.notFoundQrCode != null) {
                    ContentCard(Modifier.guideAnchor("assetscan.notfound")) {
                        Text("No asset matches this tag", color = OnCardPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Detail("NFC tag", uiState.notFoundNfcTag)
                        Detail("QR code", uiState.notFoundQrCode)
                        // Null values are sent as empty strings, so the callback always receives
                        // both ids.
                        Button(
                            onClick = { onNfcOrQr(uiState.notFoundNfcTag.orEmpty(), uiState.notFoundQrCode.orEmpty()) },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                        ) { Text("Add as New Asset") }
                        OutlinedButton(onClick = viewModel::dismissResult, modifier = Modifier.fillMaxWidth()) { Text("Scan Another", color = DeepBlue) }
                    }
                }
            }
        }
    }
}

/** One labelled line of a result; nothing when the value is missing. */
@Composable
private fun Detail(label: String, value: String?) {
    // A null or blank value skips the whole row, so missing data leaves no bare label.
    if (value.isNullOrBlank()) return
    Row {
        Text("$label: ", color = OnCardMuted, fontSize = 14.sp)
        Text(value, color = OnCardPrimary, fontSize = 14.sp)
    }
}

/** The text of the first QR code (or barcode) in the picture at [file], else null. */
private fun decodeQrCode(file: File): String? {
    // Camera pictures are scaled to at most about 1600 px a side before their pixels are read.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
    // allocated. For an unreadable file they stay negative, so the loop below never runs.
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // inSampleSize keeps doubling while one more halving would still leave the longest side at
    // 1600 or more. For 4000x3000: 4000/2 = 2000 ≥ 1600 gives sample 2, and 4000/4 = 1000 stops
    // the loop, so the bitmap is decoded at 2000x1500.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
    // decodeFile returns null for a file it cannot decode, and the function then returns null just
    // as it does when no code is found.
    val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    // One ARGB int per pixel, row by row with a stride equal to the width. At 2000x1500 that is
    // 3,000,000 ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // RGBLuminanceSource turns the ARGB pixels into the grey values that ZXing's binarizer works
    // on.
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
        // MultiFormatReader without a POSSIBLE_FORMATS hint tries every format it supports, so a
        // barcode's text can be returned as well. TRY_HARDER trades speed for a more thorough
        // search.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: ReaderException) {
        // NotFoundException, ChecksumException and FormatException all extend ReaderException, so
        // any failed read ends as null.
        null
    }
}
