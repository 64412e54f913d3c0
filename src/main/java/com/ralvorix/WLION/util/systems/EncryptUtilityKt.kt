@file:JvmName("EncryptUtilityKt")

package com.ralvorix.WLION.util.systems

val DefaultKey = "CHANGEME"
