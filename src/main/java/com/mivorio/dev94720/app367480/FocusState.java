/*
 * Audio focus levels: none, none but allowed to duck, or held.
 */
package com.mivorio.dev94720.app367480;

enum FocusState
{
    NoFocusNoDuck, NoFocusCanDuck, Focused;
}
