package game;

import javax.microedition.lcdui.Graphics;

public final class MobActor extends Actor {
   /**
    * Indexed by state 0 to 8. State 6 reuses animation 1. State 100 is handled apart in
    * applyAnimation because it is past the end.
    */
   private static short[][] stateAnimMap = {{0}, {1}, {2}, {3}, {4}, {5}, {1}, {6}, {7}};
   private boolean hasAttacked = false;

   private void updateFollowing() {
      if (this.atTarget()) {
         this.setState((short)2);
      }

      this.moveStep(this.attrs[15], this.stats[1], this.stats[1]);
   }

   private boolean tryAttackTargets() {
      // Reset on every attempt. updateLogic reads it to suppress drift after a hit.
      this.hasAttacked = false;
      short[] bounds = this.getBounds();
      // The hero takes no bonus and enters state 25. Attackers enter state 15 and SummonerUnits
      // keep their state, both with a 200 bonus.
      if (CGame.hero != null && !CGame.hero.hasFlag(8192) && CGame.hero.canBeTargeted() && this.inRange(CGame.hero) && GameMath.rectsCollide(bounds, CGame.hero.getBodyRect())) {
         CGame.hero.moveDir = this.dirTo(CGame.hero.attrs[8], this.attrs[8]);
         CGame.hero.setState((short)25);
         CGame.hero.takeDamage(this, 0);
         this.hasAttacked = true;
      }

      for(int index = 0; index < CGame.actorCount; ++index) {
         Actor target;
         if ((target = CGame.getActor(CGame.actorIds[index])) != null && !target.hasFlag(8192) && target.canBeTargeted() && this.inRange(target) && GameMath.rectsCollide(bounds, target.getBodyRect())) {
            if (target instanceof Attacker) {
               target.moveDir = this.dirTo(target.attrs[8], this.attrs[8]);
               target.setState((short)15);
               target.takeDamage(this, 200);
               this.hasAttacked = true;
            }

            if (target instanceof SummonerUnit) {
               target.moveDir = this.dirTo(target.attrs[8], this.attrs[8]);
               target.takeDamage(this, 200);
               this.hasAttacked = true;
            }
         }
      }

      return this.hasAttacked;
   }

   @Override
   public final void initStats() {
      // stats must exist before setState, which writes stats[1].
      this.stats = new short[15];
      this.moveDir = this.attrs[15];
      this.facing = this.attrs[16];
      this.stats[6] = this.attrs[22];
      this.stats[2] = this.attrs[21];
      // stats[3] starts equal to stats[2], both from attrs[21].
      this.stats[3] = this.stats[2];
      this.stats[13] = this.attrs[23];
      this.stats[14] = this.attrs[24];
      // A zero in stats[14] starts the mob in state 2, otherwise state 0.
      if (this.stats[14] == 0) {
         this.setState((short)2);
      } else {
         this.setState((short)0);
      }

   }

   @Override
   public final void render(Graphics graphics, int x, int y) {
      SlotData slot = this.getSlot();
      if (slot != null) {
         slot.drawFrame(graphics, this.attrs[7], this.pos[0], x, y, this.attrs[16] == 0);
         if (!this.hasFlag(8192)) {
            this.drawHud(graphics, x, y - 50);
         }
      }

   }

   @Override
   public final void setState(short state) {
      // The old state is kept before overwriting. stats[1], which moveStep uses, is recomputed on
      // every change.
      this.prevState = this.attrs[3];
      this.attrs[3] = state;
      this.stateTimer = 0;
      this.updateRoute();
      this.syncFacing();
      this.applyAnimation();
      this.stats[1] = (short)this.calcRange();
   }

   @Override
   public final void loadFromArray(short[] data) {
      super.loadFromArray(data);
   }

   @Override
   public final boolean updateLogic() {
      if (this.isDead()) {
         return false;
      } else {
         ++this.stateTimer;
         if (this.timerReached()) {
            this.onTimer();
         }

         switch(this.attrs[3]) {
         case 1:
            if (this.atTarget()) {
               this.setState((short)2);
            }
            break;
         case 2:
            this.updateApproach();
            break;
         case 3:
            if (this.timerReached() && this.canAct()) {
               if (CGame.slots[this.attrs[6]].countAt(this.attrs[7], this.pos[0]) > 1) {
                  CGame.triggerEvent(2, 1200);
               }

               this.tryAttackTargets();
            }

            if (this.atTarget()) {
               this.setState((short)2);
            }

            this.moveStep(this.attrs[15], this.stats[1], this.stats[1]);
            break;
         case 4:
            this.updateFollowing();
            break;
         case 5:
            this.updateFollowing();
            break;
         case 6:
            if (this.atTarget()) {
               this.setState((short)7);
            }
            break;
         case 7:
            // Walks in direction 0 each tick until 40 px past either screen edge.
            this.facing = 0;
            this.moveDir = 0;
            this.updateRoute();
            this.syncFacing();
            this.moveStep(this.attrs[15], this.stats[1], this.stats[1]);
            // Once it has walked off screen it is removed.
            if (this.attrs[8] < CGame.screenBounds[0] - 40 || this.attrs[8] > CGame.screenBounds[2] + 40) {
               // Flag 8192 plus cleared flags 16 and 8 make it untargetable, immune to damage and
               // drawn without its HUD.
               this.setFlag(8192);
               this.clearFlag(16);
               this.clearFlag(8);
            }
            break;
         case 8:
            if (this.atTarget()) {
               this.setState((short)2);
            }
            break;
         case 100:
            this.returnHome();
            break;
         default:
            break;
         }

         // Uses the outcome of the last attack attempt, which may come from an earlier tick.
         if (this.timerReached() && !this.hasAttacked) {
            this.pos[1] += this.getDrift();
         }

         return false;
      }
   }

   @Override
   public final boolean takeDamage(Actor attacker, int bonus) {
      // Damage is ignored after removal. Otherwise true is returned even when stats[2] is already
      // negative and nothing is subtracted.
      if (this.hasFlag(8192)) {
         return false;
      } else {
         if (this.stats[2] >= 0) {
            // 30 health, attacker stats[6] of 10 and bonus 200 leave -180, so the mob goes to
            // state 6.
            this.stats[2] -= attacker.stats[6] + bonus;
            if (this.stats[2] <= 0) {
               this.setState((short)6);
            } else if (this.attrs[3] == 0) {
               this.setState((short)1);
            } else {
               this.moveDir = this.dirTo(this.attrs[8], attacker.attrs[8]);
               this.syncFacing();
               // stats[13] is a percent chance of state 8. Otherwise the attacker's tier picks
               // state 4 or 5.
               if (GameMath.rollChance(this.stats[13], 100)) {
                  this.setState((short)8);
               } else if (attacker.getTier() < 2) {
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
   public final boolean canBeTargeted() {
      // States 1, 6 and 7 are never targetable. States 4 and 5 are targetable only within 3 time
      // units of the last hit.
      return this.stats != null && this.stats[2] == -1 ? false : this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attrs[3] != 1 && this.attrs[3] != 6 && this.attrs[3] != 7 && (this.attrs[3] != 4 || this.getTime() - this.getLastHit() < 3) && (this.attrs[3] != 5 || this.getTime() - this.getLastHit() < 3);
   }

   @Override
   public final void updateApproach() {
      if (this.timerReached() && this.canAct()) {
         this.tryAttackTargets();
      }

      // No movement for the first 3 ticks of the state.
      if (this.stateTimer > 3) {
         this.moveStep(this.attrs[15], this.stats[1], this.stats[1]);
      }

      // && binds tighter than ||. There is a 10 percent chance to attack while the hero's 10x20
      // box overlaps the mob's 30x20 box, plus 1 percent on any tick.
      if (GameMath.rectsCollide(new short[]{(short)(CGame.hero.attrs[8] - 5), (short)(CGame.hero.attrs[9] - 20), (short)(CGame.hero.attrs[8] + 5), CGame.hero.attrs[9]}, new short[]{(short)(this.attrs[8] - 15), (short)(this.attrs[9] - 10), (short)(this.attrs[8] + 15), (short)(this.attrs[9] + 10)}) && GameMath.rollChance(10, 100) || GameMath.rollChance(1, 100)) {
         this.setState((short)3);
      }

      // Wraps back toward the screen at the hero's height once it drifts too far off either side.
      if (this.stats[1] > 0) {
         if (this.attrs[8] < CGame.screenBounds[0] - 20) {
            this.facing = 1;
            this.moveDir = 1;
            this.updateRoute();
            this.syncFacing();
            this.attrs[9] = CGame.hero.attrs[9];
         } else if (this.attrs[8] > CGame.screenBounds[2] + 20) {
            this.facing = 0;
            this.moveDir = 0;
            this.updateRoute();
            this.syncFacing();
            this.attrs[9] = CGame.hero.attrs[9];
         }
      }

   }

   @Override
   public final void applyAnimation() {
      if (this.attrs[3] == 100) {
         super.playAnim((short)2);
      } else {
         super.playAnim(stateAnimMap[this.attrs[3]][0]);
      }
   }

   @Override
   public final void returnHome() {
      int dir;
      // Horizontal distance is closed first, then vertical. Directions are 0 toward smaller x, 1
      // larger x, 2 smaller y, 3 larger y.
      if (this.attrs[8] < this.homeX) {
         dir = 1;
      } else if (this.attrs[8] > this.homeX) {
         dir = 0;
      } else if (this.attrs[9] < this.homeY) {
         dir = 3;
      } else if (this.attrs[9] > this.homeY) {
         dir = 2;
      } else {
         dir = 1;
      }

      // Direction and facing are reset only when the direction changes.
      if (dir != this.attrs[15]) {
         this.setStat((short)dir);
         this.facing = this.facingFor((short)dir);
         this.updateRoute();
      }

      // Four failed steps end the trip as if home were reached.
      if (!this.moveStep(this.attrs[15], 0, 0)) {
         ++this.stuckCount;
      }

      // Snap onto home when the step overshot it.
      switch(this.attrs[15]) {
      case 0:
         if (this.curX < this.homeX) {
            this.attrs[8] = this.homeX;
         }
         break;
      case 1:
         if (this.curX > this.homeX) {
            this.attrs[8] = this.homeX;
         }
         break;
      case 2:
         if (this.curY < this.homeY) {
            this.attrs[9] = this.homeY;
         }
         break;
      case 3:
         if (this.curY > this.homeY) {
            this.attrs[9] = this.homeY;
         }
         break;
      default:
         break;
      }

      if (this.stuckCount >= 4 || this.attrs[8] == this.homeX && this.attrs[9] == this.homeY) {
         this.setState((short)0);
         this.setStat(this.homeState);
         this.facing = this.facingFor(this.homeState);
         this.updateRoute();
         // Clearing the flag first keeps inTransit from being decremented twice for one mob.
         if (this.hasFlag(2048)) {
            this.clearFlag(2048);
            --inTransit;
         }
      }

   }
}
