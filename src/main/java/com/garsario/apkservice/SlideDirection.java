/*
 * Four directions for NewActivity.slideOut; DOWN is handled as its fallback branch.
 */
package com.garsario.apkservice;

enum SlideDirection 
{
    LEFT,
    RIGHT,
    UP,
    DOWN
}
