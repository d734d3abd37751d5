/*
 * A sign-in and registration form that keeps the typed text and the current mode in remembered
 * local state and passes submissions to the caller through callbacks. The caller owns the busy
 * flag and the error message, and the form only reads them. Every text edit and every mode switch
 * calls onClearError, so an error disappears as soon as the user acts. One computed flag,
 * canSubmit, gates both the button and the keyboard Done action, and Field gives all three inputs
 * the same styling, masking and IME setup.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleDeep
import com.vallaria.messenger.nativeapp.ui.theme.yoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

@Composable
fun LoginScreen(
    isBusy: Boolean,
    errorMessage: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onClearError: () -> Unit,
) {
    // Remembered state survives recomposition but is lost when the screen leaves composition.
    // Switching modes keeps every typed value, including displayName, which stays stored while its
    // field is hidden in sign-in mode.
    var isRegisterMode by remember { mutableStateOf(false) }
    var yahooId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    val c = yoyoColors

    Box(
        modifier = Modifier
            .fillMaxSize()
            .yoyoScreenBackground(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "YOYO",
                fontSize = 56.sp,
                fontWeight = FontWeight.Bold,
                color = c.textPrimary,
            )
            Text(
                text = if (isRegisterMode) "Create account" else "Sign in",
                fontSize = 16.sp,
                color = c.textSecondary,
            )
            Spacer(modifier = Modifier.height(28.dp))

            Field(
                value = yahooId,
                onChange = {
                    yahooId = it
                    onClearError()
                },
                label = "Yahoo ID",
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The display name field is added only in register mode. A value typed earlier is kept
            // while the field is hidden, but canSubmit and onLogin ignore it in sign-in mode.
            if (isRegisterMode) {
                Field(
                    value = displayName,
                    onChange = {
                        displayName = it
                        onClearError()
                    },
                    label = "Display name",
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            // This is recomputed on each recomposition and is declared before the password field
            // so its onDone lambda captures the current value. Example: isBusy false, ID "a",
            // password "b", display name "  ": in register mode the blank name gives false, and in
            // sign-in mode the same input gives true. isBusy true gives false whatever the fields
            // hold.
            val canSubmit = !isBusy &&
                yahooId.isNotBlank() &&
                password.isNotBlank() &&
                (!isRegisterMode || displayName.isNotBlank())
            Field(
                value = password,
                onChange = {
                    password = it
                    onClearError()
                },
                label = "Password",
                isPassword = true,
                ime = ImeAction.Done,
                // Submits from the keyboard under the same rules as the button.
                onDone = {
                    if (canSubmit) {
                        // Values are checked only with isNotBlank and are passed untrimmed, so
                        // leading or trailing spaces reach the callbacks unchanged.
                        if (isRegisterMode) {
                            onRegister(yahooId, password, displayName)
                        } else {
                            onLogin(yahooId, password)
                        }
                    }
                },
            )

            // The spacer sits inside the check, so no gap is left when there is no message. A
            // non-null but blank message is treated as absent.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(errorMessage, color = c.danger)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // onClick does not check canSubmit itself and relies on enabled below to block taps
            // while fields are blank or a request is running.
            Button(
                onClick = {
                    if (isRegisterMode) {
                        onRegister(yahooId, password, displayName)
                    } else {
                        onLogin(yahooId, password)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = YoyoPurple,
                    contentColor = c.textOnPurple,
                    disabledContainerColor = YoyoPurple.copy(alpha = if (c.isDark) 0.45f else 0.55f),
                    disabledContentColor = c.textOnPurple.copy(alpha = 0.85f),
                ),
            ) {
                // The spinner replaces the label only while busy. The button is disabled then as
                // well, because canSubmit requires isBusy to be false.
                if (isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(22.dp),
                        strokeWidth = 2.dp,
                        color = c.textOnPurple,
                    )
                } else {
                    Text(
                        if (isRegisterMode) "Register" else "Login",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Toggling the mode clears the error but keeps the typed ID and password, so the user
            // can switch between login and register without retyping.
            TextButton(
                onClick = {
                    isRegisterMode = !isRegisterMode
                    onClearError()
                },
            ) {
                Text(
                    if (isRegisterMode) {
                        "Have an account? Sign in"
                    } else {
                        "New here? Register"
                    },
                    color = if (c.isDark) Color(0xFF9E66E0) else YoyoPurpleDeep,
                )
            }
        }
    }
}

/**
 * Shared single-line text input for this screen. By default ime is Next and onDone is null, so the
 * Done handler does nothing for fields that don't pass one. Only onDone is overridden in
 * KeyboardActions, and the other IME actions get Compose's default handling. With isPassword set,
 * it masks the shown text and asks the keyboard for password input.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    ime: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
) {
    val c = yoyoColors
    // singleLine stops Enter from adding newlines, so the keyboard's IME action is offered
    // instead. In the dark theme the container is transparent. In the light theme it is
    // translucent white, a little more opaque when focused (0.88) than when not (0.78).
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = ime,
        ),
        keyboardActions = KeyboardActions(onDone = {
            onDone?.invoke()
        }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.textPrimary,
            unfocusedTextColor = c.textPrimary,
            focusedContainerColor = if (c.isDark) Color.Transparent else Color.White.copy(alpha = 0.88f),
            unfocusedContainerColor = if (c.isDark) Color.Transparent else Color.White.copy(alpha = 0.78f),
            cursorColor = if (c.isDark) Color(0xFF9E66E0) else YoyoPurple,
            focusedBorderColor = if (c.isDark) Color(0xFF9E66E0) else YoyoPurple,
            unfocusedBorderColor = c.strokeStrong,
            focusedLabelColor = if (c.isDark) Color(0xFF9E66E0) else YoyoPurpleDeep,
            unfocusedLabelColor = c.textSecondary,
            focusedPlaceholderColor = c.textTertiary,
            unfocusedPlaceholderColor = c.textTertiary,
        ),
    )
}
