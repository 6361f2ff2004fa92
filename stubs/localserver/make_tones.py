# Makes the plain test tones that stubs/localserver/LocalServer.java serves as stand-in remote audio
# files (files/audio/*.wav): 8000 Hz, unsigned 8-bit mono, half a second each.
# Run from this folder: python3 make_tones.py
import math
import wave

TONES = {
    "remote_song.wav": 440.0,
    "list_a1.wav": 523.25,
    "list_a2.wav": 587.33,
    "list_b1.wav": 659.25,
    "list_b2.wav": 783.99,
}
RATE = 8000
SECONDS = 0.5

for name, freq in TONES.items():
    n = int(RATE * SECONDS)
    frames = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(n))
    with wave.open("files/audio/" + name, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(frames)
