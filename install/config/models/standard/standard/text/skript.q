// new survey: one question to start from

datawritecondition = true;

singleq q1;
text = "Question text";
labels = 1 "yes" 2 "no";

block main = (q1);
