/*
 * Package-private interface that declares no methods or constants.
 */
package com.garsario.apkservice;

interface AnimationCallback
{
    
}
