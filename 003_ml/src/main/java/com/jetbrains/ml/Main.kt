/*
 * Entry point that passes the command-line arguments unchanged to the CLI main function.
 */
package com.jetbrains.ml

fun main(args: Array<String>) {
    com.jetbrains.ml.cli.main(args)
}
