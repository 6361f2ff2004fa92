/*
 * Kinds of player; STREAM is the only one defined.
 */
package com.zallerel.gheayoubi;

public enum PlayerType
{
    STREAM
}
