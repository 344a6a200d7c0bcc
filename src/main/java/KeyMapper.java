public final class KeyMapper {
   public static byte keyDefault;
   public static byte keyUp;
   public static byte keyDown;
   public static byte keyLeft;
   public static byte keyRight;
   public static byte keyStar;
   public static byte keyPound;

   /**
    * Configured key codes are checked before the digit table, so a device code equal to a digit
    * character takes the configured meaning. Digits 2, 8, 4, 6 and 5 return the same values as up,
    * down, left, right and the default key; unmatched codes return 0.
    */
   public static int mapKeyCode(int keyCode) {
      byte keyValue = 0;
      if (keyCode == keyDefault) {
         keyValue = 8;
      } else if (keyCode == keyUp) {
         keyValue = 1;
      } else if (keyCode == keyDown) {
         keyValue = 6;
      } else if (keyCode == keyLeft) {
         keyValue = 2;
      } else if (keyCode == keyRight) {
         keyValue = 5;
      } else if (keyCode == keyStar) {
         // Star and pound return their own configured codes rather than a fixed value.
         keyValue = keyStar;
      } else if (keyCode == keyPound) {
         keyValue = keyPound;
      } else {
         switch (keyCode) {
            case '0':
               keyValue = 48;
               break;
            case '1':
               keyValue = 49;
               break;
            case '2':
               keyValue = 1;
               break;
            case '3':
               keyValue = 51;
               break;
            case '4':
               keyValue = 2;
               break;
            case '5':
               keyValue = 8;
               break;
            case '6':
               keyValue = 5;
               break;
            case '7':
               keyValue = 55;
               break;
            case '8':
               keyValue = 6;
               break;
            case '9':
               keyValue = 57;
               break;
            case '*':
               keyValue = keyStar;
               break;
            case '#':
               keyValue = keyPound;
               break;
            default:
               keyValue = 0;
         }
      }
      return keyValue;
   }
}
