/*
 * Shows one attachment full screen from an in-memory byte array: a top bar with close, the
 * attachment name and a save button, then a body picked by MIME type. Images are decoded into a
 * bitmap and shown zoomable, videos play through an ExoPlayer that reads the bytes directly, and
 * any other type shows a file icon with a hint to save. The caller owns the save launcher and the
 * status state. This code only launches the save with the attachment name as input and shows any
 * non-null status message as a bubble.
 */
package app.solsano.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

/**
 * A null bytes value stands for content that could not be opened; it disables saving and replaces
 * every kind of viewer with a message.
 */
@Composable
internal fun SConnectMediaViewerContent(
    onClose: () -> Unit,
    attachment: SConnectAttachment,
    bytes: ByteArray?,
    saveLauncher: ManagedActivityResultLauncher<String, Uri>,
    context: Context,
    saveStatus: MutableState<String?>
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null) }
            SolsanoText(
                attachment.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The button is disabled while bytes is null, and the click handler checks again, so a
            // null array never starts a save.
            TextButton(enabled = bytes != null, onClick = { if (bytes != null) saveLauncher.launch(attachment.name) }) {
                Icon(Icons.Filled.Save, null)
                Spacer(Modifier.width(6.dp))
                SolsanoText("Сохранить")
            }
        }
        HorizontalDivider()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (bytes == null) {
                SolsanoText("Не удалось открыть вложение")
            } else when {
                attachment.mime.startsWith("image/") -> {
                    // The decode runs once for each byte array instance and is not repeated on
                    // recomposition; decodeByteArray gives null for data it cannot parse, which
                    // the next line turns into an error text.
                    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    if (bitmap != null) ZoomableImage(bitmap, attachment.name) else SolsanoText("Не удалось открыть изображение")
                }
                attachment.mime.startsWith("video/") -> {
                    // The player is keyed on attachment.data, so it is built once for that value
                    // and kept across recompositions instead of being recreated and re-prepared
                    // each time.
                    val player = remember(attachment.data) {
                        ExoPlayer.Builder(context).build().apply {
                            // Plays straight from the decrypted bytes in memory
                            val factory = DataSource.Factory { ByteArrayDataSource(bytes) }
                            val source = ProgressiveMediaSource.Factory(factory)
                                .createMediaSource(MediaItem.fromUri("memory://solsano/${attachment.name}"))
                            setMediaSource(source)
                            prepare()
                            // Setting playWhenReady starts playback by itself as soon as
                            // preparation finishes.
                            playWhenReady = true
                        }
                    }
                    // Releasing when the key changes or the viewer leaves composition frees the
                    // player, so a discarded player does not keep holding its resources.
                    DisposableEffect(player) { onDispose { player.release() } }
                    // The factory runs once to create the view, and the update block reassigns the
                    // player on each recomposition, so a rebuilt player is attached to the
                    // existing view.
                    AndroidView(
                        factory = {
                            PlayerView(it).apply {
                                useController = true
                                this.player = player
                            }
                        },
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.82f)
                    ) { it.player = player }
                }
                else -> {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(28.dp)) {
                        // A PDF is detected by MIME type or by a case-insensitive name suffix, so
                        // "Report.PDF" with a generic MIME type still gets the PDF icon.
                        Icon(
                            if (attachment.mime == "application/pdf" || attachment.name.endsWith(".pdf", true)) Icons.Filled.PictureAsPdf else Icons.Filled.InsertDriveFile,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp)
                        )
                        Spacer(Modifier.height(14.dp))
                        SolsanoText(attachment.name, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        SolsanoText("Файл хранится только внутри защищённого хранилища Solsano. Чтобы получить обычную копию в Files/Downloads, нажмите «Сохранить».", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // It is drawn last in the Box, so the bubble overlays the content at the bottom; a
            // null value hides it.
            saveStatus.value?.let { message ->
                Surface(modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp), shape = RoundedCornerShape(18.dp), tonalElevation = 4.dp) {
                    SolsanoText(message, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }
        }
    }
}
