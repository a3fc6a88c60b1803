/*
 * Runs a roaming enemy as a state machine keyed on attrs[3]. initState seeds stats from attrs and
 * starts the mob in state 0 or 2. updateState, called each tick, advances the frame counter and
 * dispatches on the state: state 2 walks through chooseAction and sometimes switches to attack
 * state 3, whose hit frames call tryAttackTargets on the player and the listed enemies. takeHit
 * lowers stats[2] and moves to state 1, 4, 5 or 8, or to 6 then 7, where the mob walks off screen
 * and is flagged out; state 100 walks back to targetX and targetY. Each setState refreshes the
 * animation through stateAnimMap and the speed in stats[1].
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MobActor extends Actor {
   /**
    * Indexed by state 0 to 8. State 6 reuses animation 1. State 100 is handled apart in
    * refreshSprite because it is past the end.
    */
   private static short[][] stateAnimMap = {{0}, {1}, {2}, {3}, {4}, {5}, {1}, {6}, {7}};
   /**
    * While this is true, updateState does not advance the animation frame counter frameInfo[1]. It
    * stays true until the next attack attempt resets it.
    */
   private boolean hasAttacked = false;

   /**
    * Shared by states 4 and 5. It keeps moving in the current direction attrs[15] while the
    * animation plays, then returns to state 2.
    */
   private void updateKnockback() {
      if (this.isAnimDone()) {
         this.setState((short)2);
      }

      this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
   }

   private boolean tryAttackTargets() {
      // Reset on every attempt. updateState reads it to suppress drift after a hit.
      this.hasAttacked = false;
      // Hits every target in the same lane whose body overlaps the attack box, skipping targets
      // flagged 8192 or not targetable.
      short[] bounds = this.attackBox();
      if (CGame.player != null && !CGame.player.hasFlag(8192) && CGame.player.isTargetable() && this.isSameLane(CGame.player) && GameMath.rectsOverlap(bounds, CGame.player.getBodyRect())) {
         // Each target hit is turned by directionTo, from its own x toward this mob's x, before
         // its state is set.
         CGame.player.nextDir = this.directionTo(CGame.player.attrs[8], this.attrs[8]);
         // The player goes to state 25 and takes the hit with bonus 0.
         CGame.player.setState((short)25);
         CGame.player.takeHit(this, 0);
         this.hasAttacked = true;
      }

      for(int index = 0; index < CGame.enemyCount; ++index) {
         Actor target;
         if ((target = CGame.findActor(CGame.enemyIds[index])) != null && !target.hasFlag(8192) && target.isTargetable() && this.isSameLane(target) && GameMath.rectsOverlap(bounds, target.getBodyRect())) {
            // Attacker targets go to state 15 with bonus 200. SummonerUnit targets take the same
            // bonus but keep their state.
            if (target instanceof Attacker) {
               target.nextDir = this.directionTo(target.attrs[8], this.attrs[8]);
               target.setState((short)15);
               target.takeHit(this, 200);
               this.hasAttacked = true;
            }

            if (target instanceof SummonerUnit) {
               target.nextDir = this.directionTo(target.attrs[8], this.attrs[8]);
               target.takeHit(this, 200);
               this.hasAttacked = true;
            }
         }
      }

      return this.hasAttacked;
   }

   @Override
   public final void initState() {
      // stats[2] is the value takeHit lowers, and stats[3] keeps its starting copy. stats[6] is
      // the damage this mob adds when it is the attacker in another mob's takeHit.
      this.stats = new short[15];
      this.nextDir = this.attrs[15];
      this.nextFacing = this.attrs[16];
      this.stats[6] = this.attrs[22];
      this.stats[2] = this.attrs[21];
      this.stats[3] = this.stats[2];
      this.stats[13] = this.attrs[23];
      this.stats[14] = this.attrs[24];
      // A stats[14] of zero starts the mob roaming in state 2. Otherwise it starts in state 0,
      // which has no case in updateState, so it stays still until takeHit moves it to state 1.
      if (this.stats[14] == 0) {
         this.setState((short)2);
      } else {
         this.setState((short)0);
      }

   }

   @Override
   public final void render(Graphics graphics, int x, int y) {
      SlotData slot = this.getSprite();
      if (slot != null) {
         // Drawn mirrored when attrs[16] is 0. The status is drawn 50 px above unless flag 8192 is
         // set.
         slot.drawFrame(graphics, this.attrs[7], this.frameInfo[0], x, y, this.attrs[16] == 0);
         if (!this.hasFlag(8192)) {
            this.drawStatus(graphics, x, y - 50);
         }
      }

   }

   @Override
   public final void setState(short state) {
      // The old state is kept before overwriting. stats[1], which moveInDirection uses, is recomputed on
      // every change.
      this.prevState = this.attrs[3];
      this.attrs[3] = state;
      // stateFrames restarts at 0, so chooseAction's walk delay counts from each new state.
      this.stateFrames = 0;
      this.applyFacing();
      this.applyDirection();
      this.refreshSprite();
      this.stats[1] = (short)this.getBaseSpeed();
   }

   @Override
   public final void loadFromArray(short[] data) {
      super.loadFromArray(data);
   }

   @Override
   public final boolean updateState() {
      // A stunned mob advances neither stateFrames nor its animation.
      if (this.isStunned()) {
         return false;
      } else {
         ++this.stateFrames;
         if (this.atFrameEnd()) {
            this.onKeyFrame();
         }

         switch(this.attrs[3]) {
         case 1:
            if (this.isAnimDone()) {
               this.setState((short)2);
            }
            break;
         case 2:
            this.chooseAction();
            break;
         case 3:
            // Targets are hit only on a key frame that is also a hit frame. A hit level above 1 in
            // the sprite data also shakes the screen.
            if (this.atFrameEnd() && this.isHitFrame()) {
               if (CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]) > 1) {
                  CGame.shakeScreen(2, 1200);
               }

               this.tryAttackTargets();
            }

            if (this.isAnimDone()) {
               this.setState((short)2);
            }

            // The mob keeps moving while it attacks.
            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
            break;
         case 4:
            this.updateKnockback();
            break;
         case 5:
            this.updateKnockback();
            break;
         case 6:
            if (this.isAnimDone()) {
               this.setState((short)7);
            }
            break;
         case 7:
            // Facing and direction 0 are forced every tick. The walk-off check allows 40 px beyond
            // the view, wider than the 20 px at which chooseAction turns the mob back.
            this.nextFacing = 0;
            this.nextDir = 0;
            this.applyFacing();
            this.applyDirection();
            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
            // Once it has walked off screen it is removed.
            if (this.attrs[8] < CGame.viewRect[0] - 40 || this.attrs[8] > CGame.viewRect[2] + 40) {
               this.setFlag(8192);
               this.clearFlag(16);
               this.clearFlag(8);
            }
            break;
         case 8:
            if (this.isAnimDone()) {
               this.setState((short)2);
            }
            break;
         case 100:
            this.moveToTarget();
            break;
         default:
            break;
         }

         // The frame counter moves by frameStep only at a frame end and only while hasAttacked is
         // false. The method always returns false.
         if (this.atFrameEnd() && !this.hasAttacked) {
            this.frameInfo[1] += this.frameStep();
         }

         return false;
      }
   }

   @Override
   public final boolean takeHit(Actor attacker, int bonus) {
      // A mob flagged 8192 ignores the hit and returns false. Any other mob returns true, even
      // when stats[2] is already negative and no damage is applied.
      if (this.hasFlag(8192)) {
         return false;
      } else {
         if (this.stats[2] >= 0) {
            // Damage is the attacker's stats[6] plus bonus. With stats[2] at 30 and attacker
            // stats[6] at 20, bonus 0 leaves 10, while bonus 200 brings it to -190 and sets state
            // 6.
            this.stats[2] -= attacker.stats[6] + bonus;
            if (this.stats[2] <= 0) {
               this.setState((short)6);
            } else if (this.attrs[3] == 0) {
               this.setState((short)1);
            } else {
               this.nextDir = this.directionTo(this.attrs[8], attacker.attrs[8]);
               this.applyDirection();
               // stats[13] is a percent chance of state 8. Otherwise the attacker's hit direction picks
               // state 4 or 5.
               if (GameMath.rollChance(this.stats[13], 100)) {
                  this.setState((short)8);
               } else if (attacker.getHitDirection() < 2) {
                  this.setState((short)4);
               } else {
                  this.setState((short)5);
               }
            }
         }

         return true;
      }
   }

   @Override
   public final byte[][] getHitBoxes() {
      return null;
   }

   @Override
   public final boolean isTargetable() {
      // Never targetable while stats[2] is -1, while flag 16 or 8 is clear, while flag 8192 is
      // set, or in states 1, 6 or 7. In states 4 and 5 it is targetable only while getElapsed() -
      // getDuration() is under 3.
      return this.stats != null && this.stats[2] == -1 ? false : this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attrs[3] != 1 && this.attrs[3] != 6 && this.attrs[3] != 7 && (this.attrs[3] != 4 || this.getElapsed() - this.getDuration() < 3) && (this.attrs[3] != 5 || this.getElapsed() - this.getDuration() < 3);
   }

   @Override
   public final void chooseAction() {
      if (this.atFrameEnd() && this.isHitFrame()) {
         this.tryAttackTargets();
      }

      // Walking waits until the state is more than 3 ticks old.
      if (this.stateFrames > 3) {
         this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
      }

      // Switches to attack with a 10 percent chance per tick when a 10 by 20 box rising from the
      // player's position overlaps the mob's 30 by 20 box. It also switches with a 1 percent
      // chance regardless of position.
      if (GameMath.rectsOverlap(new short[]{(short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short)(this.attrs[8] - 15), (short)(this.attrs[9] - 10), (short)(this.attrs[8] + 15), (short)(this.attrs[9] + 10)}) && GameMath.rollChance(10, 100) || GameMath.rollChance(1, 100)) {
         this.setState((short)3);
      }

      // Wraps back toward the screen at the hero's height once it drifts too far off either side.
      if (this.stats[1] > 0) {
         // Only a moving mob, with stats[1] above zero, turns back. More than 20 px past the left
         // edge it turns to direction 1; past the right edge, to direction 0.
         if (this.attrs[8] < CGame.viewRect[0] - 20) {
            this.nextFacing = 1;
            this.nextDir = 1;
            this.applyFacing();
            this.applyDirection();
            this.attrs[9] = CGame.player.attrs[9];
         } else if (this.attrs[8] > CGame.viewRect[2] + 20) {
            this.nextFacing = 0;
            this.nextDir = 0;
            this.applyFacing();
            this.applyDirection();
            this.attrs[9] = CGame.player.attrs[9];
         }
      }

   }

   @Override
   public final void refreshSprite() {
      if (this.attrs[3] == 100) {
         super.setAnimIndex((short)2);
      } else {
         super.setAnimIndex(stateAnimMap[this.attrs[3]][0]);
      }
   }

   @Override
   public final void moveToTarget() {
      // The x gap is closed before the y gap. When the mob is already at the target, direction 1
      // is chosen.
      int dir;
      if (this.attrs[8] < this.targetX) {
         dir = 1;
      } else if (this.attrs[8] > this.targetX) {
         dir = 0;
      } else if (this.attrs[9] < this.targetY) {
         dir = 3;
      } else if (this.attrs[9] > this.targetY) {
         dir = 2;
      } else {
         dir = 1;
      }

      // Direction and facing change only when the chosen direction differs, so a steady walk does
      // not reset them.
      if (dir != this.attrs[15]) {
         this.setDirection((short)dir);
         this.nextFacing = this.facingOf((short)dir);
         this.applyFacing();
      }

      // Each failed move counts toward blockedSteps.
      if (!this.moveInDirection(this.attrs[15], 0, 0)) {
         ++this.blockedSteps;
      }

      // Snap onto home when the step overshot it.
      switch(this.attrs[15]) {
      case 0:
         if (this.curX < this.targetX) {
            this.attrs[8] = this.targetX;
         }
         break;
      case 1:
         if (this.curX > this.targetX) {
            this.attrs[8] = this.targetX;
         }
         break;
      case 2:
         if (this.curY < this.targetY) {
            this.attrs[9] = this.targetY;
         }
         break;
      case 3:
         if (this.curY > this.targetY) {
            this.attrs[9] = this.targetY;
         }
         break;
      default:
         break;
      }

      // The walk ends on arrival or after 4 failed moves, returning to state 0 and facing homeDir.
      if (this.blockedSteps >= 4 || this.attrs[8] == this.targetX && this.attrs[9] == this.targetY) {
         this.setState((short)0);
         this.setDirection(this.homeDir);
         this.nextFacing = this.facingOf(this.homeDir);
         this.applyFacing();
         // Clearing the flag first keeps pendingCount from being decremented twice for one mob.
         if (this.hasFlag(2048)) {
            this.clearFlag(2048);
            --pendingCount;
         }
      }

   }
}
