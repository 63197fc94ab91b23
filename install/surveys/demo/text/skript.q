// demo survey: a single, a numeric (filtered), a multi and an open question;
// texts in English here, de.lrs holds them in German (languages.lst)

datawritecondition = true;
defaultnomissing = yes;
missingtext = "Please answer this question.";

opennumformat nfcars = 1 2 0 0 1 20 "Please enter a number from 1 to 20.";

singleq car;
text = "Do you own a car?";
labels = 1 "yes" 2 "no";

numq carcount;
text = "How many cars do you own?";
labels = 1 "cars" format nfcars;
flt = car eq 1;

multiq media;
text = "Which media do you use?";
labels = 1 "newspaper" 2 "radio" 3 "television" 4 "internet";

openq opinion;
text = "What do you think of this survey?";

block main = (car carcount media opinion);
