// Stand-in for PlayerAnimationLib's IAnimation: a layer of player animation.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
}
